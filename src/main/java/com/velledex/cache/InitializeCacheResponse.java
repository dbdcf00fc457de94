/*
 * Immutable value holding a username, password, URL, realm and mute flag. Each final getter
 * returns its constructor argument unchanged, so subclasses cannot alter what is returned.
 */
package com.velledex.cache;

public class InitializeCacheResponse
{
    private final String _username;
    private final String _password;
    private final String _url;
    private final String _realm;
    private final boolean _muteSystem;

    public InitializeCacheResponse(String username, String password, String url, String realm, boolean muteSystem)
    {
        _username = username;
        _password = password;
        _url = url;
        _realm = realm;
        _muteSystem = muteSystem;
    }

    public final boolean getMuteSystem()
    {
        return _muteSystem;
    }

    public final String getPassword()
    {
        return _password;
    }

    public final String getRealm()
    {
        return _realm;
    }

    public final String getUrl()
    {
        return _url;
    }

    public final String getUser()
    {
        return _username;
    }
}
