/*
 * Stand-in for the app's music service (test support, not app code): reads an Ogg Vorbis file into
 * pages and builds what the service sends for it: the framed stream ([BE int32 offset][BE int32 len]
 * [len bytes], ended by a zero-length frame) with seek by percent and Range resume, and a
 * standalone clip (headers plus pages from the seek point) with optional TITLE/ARTIST/ALBUM tags.
 */
package com.velvelix.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Ogg {
	static final class Page {
		int off, len, hdrLen, flags;
		long granule;
	}

	final byte[] data;
	final List<Page> pages = new ArrayList<Page>();
	/** Index of the first audio page (after the three Vorbis header packets). */
	final int firstAudio;
	final long totalSamples;

	Ogg(byte[] data) {
		this.data = data;
		int off = 0;
		int packets = 0;
		int audio = -1;
		while (off + 27 <= data.length) {
			if (data[off] != 'O' || data[off + 1] != 'g' || data[off + 2] != 'g' || data[off + 3] != 'S') {
				throw new IllegalArgumentException("not an Ogg page at " + off);
			}
			Page p = new Page();
			p.off = off;
			p.flags = data[off + 5] & 0xff;
			p.granule = le64(data, off + 6);
			int nseg = data[off + 26] & 0xff;
			p.hdrLen = 27 + nseg;
			int body = 0;
			for (int i = 0; i < nseg; i++) {
				int lace = data[off + 27 + i] & 0xff;
				body += lace;
				if (lace < 255 && packets < 3) packets++;
			}
			p.len = p.hdrLen + body;
			pages.add(p);
			if (audio < 0 && packets >= 3) audio = pages.size();
			off += p.len;
		}
		firstAudio = audio < 0 ? pages.size() : audio;
		totalSamples = pages.isEmpty() ? 0 : pages.get(pages.size() - 1).granule;
	}

	int size() {
		return data.length;
	}

	/** First audio page that holds sample p% of the file and starts with a fresh packet. */
	int seekPage(int percent) {
		if (percent <= 0) return firstAudio;
		long target = totalSamples * Math.min(percent, 99) / 100;
		for (int i = firstAudio; i < pages.size(); i++) {
			Page p = pages.get(i);
			if (p.granule != -1 && p.granule >= target && (p.flags & 1) == 0) return i;
		}
		return pages.size() - 1;
	}

	/** Full file as frames: the offline download form. */
	byte[] framedWhole() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Page p : pages) frame(out, p.off + p.len, p.off, p.len);
		frame(out, data.length, 0, 0);
		return out.toByteArray();
	}

	/**
	 * The stream form. With rangeStart > 0 it resumes at the first page starting at or after that
	 * byte, without headers; otherwise it sends the header pages (labelled with the seek page's
	 * offset) and then the pages from the seek point.
	 */
	byte[] framedStream(int seekPercent, long rangeStart) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int from;
		if (rangeStart > 0) {
			from = pages.size();
			for (int i = 0; i < pages.size(); i++) {
				if (pages.get(i).off >= rangeStart) { from = i; break; }
			}
		} else {
			from = seekPage(seekPercent);
			int resumeAt = from < pages.size() ? pages.get(from).off : data.length;
			int hdrEnd = firstAudio < pages.size() ? pages.get(firstAudio).off : data.length;
			frame(out, resumeAt, 0, hdrEnd);
		}
		for (int i = from; i < pages.size(); i++) {
			Page p = pages.get(i);
			frame(out, p.off + p.len, p.off, p.len);
		}
		frame(out, data.length, 0, 0);
		return out.toByteArray();
	}

	private void frame(ByteArrayOutputStream out, int offset, int from, int len) {
		byte[] h = new byte[8];
		be32(h, 0, offset);
		be32(h, 4, len);
		out.write(h, 0, 8);
		out.write(data, from, len);
	}

	/**
	 * A standalone Ogg Vorbis file from the seek point: the header packets re-paged (the comment
	 * packet replaced when tags are given), then the audio pages from the seek page with page
	 * numbers renumbered and granules shifted to start near zero. Stops before maxBytes.
	 */
	byte[] standalone(int seekPercent, Map<String, String> tags, int maxBytes) {
		List<byte[]> headers = headerPackets();
		if (tags != null) headers.set(1, commentPacket(headers.get(1), tags));
		int serial = le32(data, 14);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int seq = 0;
		writePage(out, 0x02, 0, serial, seq++, List.of(headers.get(0)));
		writePage(out, 0, 0, serial, seq++, List.of(headers.get(1), headers.get(2)));
		int from = seekPage(seekPercent);
		long base = 0;
		if (from > firstAudio && pages.get(from - 1).granule != -1) base = pages.get(from - 1).granule;
		for (int i = from; i < pages.size(); i++) {
			Page p = pages.get(i);
			if (out.size() + p.len > maxBytes) break;
			byte[] pg = new byte[p.len];
			System.arraycopy(data, p.off, pg, 0, p.len);
			if (p.granule != -1) put64(pg, 6, p.granule - base);
			put32le(pg, 18, seq++);
			if (i == pages.size() - 1 || out.size() + p.len + pages.get(i + 1).len > maxBytes) pg[5] |= 0x04;
			put32le(pg, 22, 0);
			put32le(pg, 22, crc(pg));
			out.write(pg, 0, pg.length);
		}
		return out.toByteArray();
	}

	/** The three Vorbis header packets, joined across their pages. */
	private List<byte[]> headerPackets() {
		List<byte[]> packets = new ArrayList<byte[]>();
		ByteArrayOutputStream cur = new ByteArrayOutputStream();
		for (int i = 0; i < firstAudio && packets.size() < 3; i++) {
			Page p = pages.get(i);
			int pos = p.off + p.hdrLen;
			for (int s = 0; s < p.hdrLen - 27 && packets.size() < 3; s++) {
				int lace = data[p.off + 27 + s] & 0xff;
				cur.write(data, pos, lace);
				pos += lace;
				if (lace < 255) {
					packets.add(cur.toByteArray());
					cur.reset();
				}
			}
		}
		return packets;
	}

	/** A Vorbis comment packet with the old vendor string and the given tags. */
	private static byte[] commentPacket(byte[] old, Map<String, String> tags) {
		int vendorLen = le32(old, 7);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(old, 0, 11 + vendorLen);
		byte[] n = new byte[4];
		put32le(n, 0, tags.size());
		out.write(n, 0, 4);
		for (Map.Entry<String, String> e : tags.entrySet()) {
			byte[] c = (e.getKey() + "=" + e.getValue()).getBytes(StandardCharsets.UTF_8);
			put32le(n, 0, c.length);
			out.write(n, 0, 4);
			out.write(c, 0, c.length);
		}
		out.write(1);
		return out.toByteArray();
	}

	/** Writes packets as pages of at most 255 segments each; each packet ends on a lacing value below 255. */
	private static void writePage(ByteArrayOutputStream out, int flags, long granule, int serial, int seq, List<byte[]> packets) {
		ByteArrayOutputStream lacing = new ByteArrayOutputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] pk : packets) {
			int left = pk.length;
			int pos = 0;
			do {
				int lace = Math.min(255, left);
				lacing.write(lace);
				body.write(pk, pos, lace);
				pos += lace;
				left -= lace;
				if (lace == 255 && left == 0) lacing.write(0);
			} while (left > 0);
		}
		byte[] laces = lacing.toByteArray();
		byte[] bodyBytes = body.toByteArray();
		if (laces.length > 255) {
			throw new IllegalStateException("header packets too large for one page");
		}
		byte[] pg = new byte[27 + laces.length + bodyBytes.length];
		pg[0] = 'O'; pg[1] = 'g'; pg[2] = 'g'; pg[3] = 'S';
		pg[5] = (byte) flags;
		put64(pg, 6, granule);
		put32le(pg, 14, serial);
		put32le(pg, 18, seq);
		pg[26] = (byte) laces.length;
		System.arraycopy(laces, 0, pg, 27, laces.length);
		System.arraycopy(bodyBytes, 0, pg, 27 + laces.length, bodyBytes.length);
		put32le(pg, 22, crc(pg));
		out.write(pg, 0, pg.length);
	}

	private static final int[] CRC = new int[256];
	static {
		for (int i = 0; i < 256; i++) {
			int r = i << 24;
			for (int j = 0; j < 8; j++) r = (r & 0x80000000) != 0 ? (r << 1) ^ 0x04c11db7 : r << 1;
			CRC[i] = r;
		}
	}

	static int crc(byte[] pg) {
		int c = 0;
		for (byte b : pg) c = (c << 8) ^ CRC[((c >>> 24) ^ (b & 0xff)) & 0xff];
		return c;
	}

	private static long le64(byte[] b, int o) {
		long v = 0;
		for (int i = 7; i >= 0; i--) v = (v << 8) | (b[o + i] & 0xff);
		return v;
	}

	private static int le32(byte[] b, int o) {
		return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8 | (b[o + 2] & 0xff) << 16 | (b[o + 3] & 0xff) << 24;
	}

	private static void put64(byte[] b, int o, long v) {
		for (int i = 0; i < 8; i++) b[o + i] = (byte) (v >>> (8 * i));
	}

	private static void put32le(byte[] b, int o, int v) {
		for (int i = 0; i < 4; i++) b[o + i] = (byte) (v >>> (8 * i));
	}

	private static void be32(byte[] b, int o, int v) {
		for (int i = 0; i < 4; i++) b[o + i] = (byte) (v >>> (24 - 8 * i));
	}
}
