/*
 * Receives the player once a PlayerConn has connected.
 */
package com.velvelix;

public interface PlayerCallback
{
    void OnGetPlayer(IPlayer player);
}
