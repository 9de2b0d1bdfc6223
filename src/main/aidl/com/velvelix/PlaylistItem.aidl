package com.velvelix;

parcelable PlaylistItem;
