/*
 * Mutable, chainable holder of proxy settings tied to one WebSocketFactory: secure flag, host,
 * port, optional credentials, extra headers and socket factories. Setters return this for
 * chaining. reset clears the fields and headers but leaves the socket factory choices. setServer
 * takes a string, URL or URI and sends each through the same parsing of scheme, user info, host
 * and port. Socket factories live in a SocketFactoryHolder, and resolveSocketFactory asks it for
 * one using the current secure flag.
 */
package com.beltetec.sdk.websocket;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class ProxySettings 
{
    private final WebSocketFactory webSocketFactory;
    /**
     * Header names map to lists of values; the map ignores case, so "Accept" and "accept" share
     * one list.
     */
    private final Map headers;
    private boolean secure;
    private String host;
    private int port;
    private String id;
    private String password;
    private final SocketFactoryHolder socketFactoryHolder;

    ProxySettings(WebSocketFactory factory)
    {
        webSocketFactory = factory;

        // MAP: HEADER NAME -> List<VALUE>
        headers = new TreeMap(String.CASE_INSENSITIVE_ORDER);

        socketFactoryHolder = new SocketFactoryHolder();

        // 状态初始化
        reset();
    }

    public WebSocketFactory getWebSocketFactory()
    {
        return webSocketFactory;
    }

    public ProxySettings reset()
    {
        secure = false;
        host   = null;
        // -1 marks an unset port, the same value URI.getPort returns when a URI has no port.
        port   = -1;
        id     = null;
        password = null;

        headers.clear();

        return this;
    }

    public boolean isSecure()
    {
        return secure;
    }

    public ProxySettings setSecure(boolean secure)
    {
        this.secure = secure;

        return this;
    }

    public String getHost()
    {
        return host;
    }

    public ProxySettings setHost(String host)
    {
        this.host = host;

        return this;
    }

    public int getPort()
    {
        return port;
    }

    public ProxySettings setPort(int port)
    {
        this.port = port;

        return this;
    }

    public String getId()
    {
        return id;
    }

    public ProxySettings setId(String id)
    {
        this.id = id;

        return this;
    }

    public String getPassword()
    {
        return password;
    }

    public ProxySettings setPassword(String password)
    {
        this.password = password;

        return this;
    }

    public ProxySettings setCredentials(String id, String password)
    {
        return setId(id).setPassword(password);
    }

    public ProxySettings setServer(String server)
    {
        // A null argument leaves every setting untouched, as in the URL and URI forms; a malformed
        // string makes URI.create throw IllegalArgumentException.
        if (server == null)
        {
            return this;
        }

        return setServer(URI.create(server));
    }

    public ProxySettings setServer(URL url)
    {
        if (url == null)
        {
            return this;
        }

        try
        {
            return setServer(url.toURI());
        }
        catch (URISyntaxException e)
        {
            // A URL that is not a valid URI is reported as IllegalArgumentException, as URI.create
            // does for the string form.
            throw new IllegalArgumentException(e);
        }
    }

    public ProxySettings setServer(URI uri)
    {
        if (uri == null)
        {
            return this;
        }

        // Example: scheme https, user info "u:p", host h and port 8080 give secure true, id u,
        // password p, host h and port 8080.
        return applyServer(
                uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort());
    }

    private ProxySettings applyServer(String scheme, String userInfo, String host, int port)
    {
        // host and port are always overwritten, with null or -1 when the URI lacks them, while
        // scheme and user info change settings only when recognised or present.
        applyScheme(scheme);
        applyUserInfo(userInfo);
        this.host = host;
        this.port = port;

        return this;
    }

    private void applyScheme(String scheme)
    {
        // Schemes other than http and https, null included, keep the current secure flag.
        if ("http".equalsIgnoreCase(scheme))
        {
            secure = false;
        }
        else if ("https".equalsIgnoreCase(scheme))
        {
            secure = true;
        }
    }

    private void applyUserInfo(String userInfo)
    {
        if (userInfo == null)
        {
            return;
        }

        String id       = null;
        String password = null;

        // Splits at the first colon only, so "u:a:b" gives id u and password "a:b".
        String[] elements = userInfo.split(":", 2);

        switch (elements.length)
        {
            // Falls through to case 1 so both parts are taken; without a colon the password stays
            // null.
            case 2:
                password = elements[1];

            case 1:
                id = elements[0];
                break;

            default:
                return;
        }

        // An empty id, as from ":p", leaves the stored id and password unchanged.
        if (id.length() == 0)
        {
            return;
        }

        this.id       = id;
        this.password = password;
    }

    public Map getHeaders()
    {
        // Returns the map itself, so the caller's changes alter these settings directly.
        return headers;
    }

    public ProxySettings addHeader(String name, String value)
    {
        // Null or empty names are ignored; values, null included, are appended, so a repeated name
        // keeps every value in order.
        if (name == null || name.length() == 0)
        {
            return this;
        }

        List list = (List) headers.get(name);

        if (list == null)
        {
            list = new ArrayList<String>();
            headers.put(name, list);
        }

        list.add(value);

        return this;
    }

    public SocketFactory getSocketFactory()
    {
        return socketFactoryHolder.getSocketFactory();
    }

    public ProxySettings setSocketFactory(SocketFactory socketFactory)
    {
        socketFactoryHolder.setSocketFactory(socketFactory);

        return this;
    }

    public SSLSocketFactory getSSLSocketFactory()
    {
        return socketFactoryHolder.getSSLSocketFactory();
    }

    public ProxySettings setSSLSocketFactory(SSLSocketFactory sslSocketFactory)
    {
        socketFactoryHolder.setSSLSocketFactory(sslSocketFactory);

        return this;
    }

    public SSLContext getSSLContext()
    {
        return socketFactoryHolder.getSSLContext();
    }

    public ProxySettings setSSLContext(SSLContext sslContext)
    {
        socketFactoryHolder.setSSLContext(sslContext);

        return this;
    }

    SocketFactory resolveSocketFactory()
    {
        // Passes the current secure flag, so setSecure or an http/https server must be applied
        // before this is called.
        return socketFactoryHolder.getSocketFactory(secure);
    }
}
