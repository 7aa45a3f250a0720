package com.beltetec.sdk.websocket;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 *
 * 以下的实现中用 {@link TrustAllManager} 包装平台默认的 {@link X509TrustManager} 实现。
 * 它的 {@link TrustAllManager#checkClientTrusted(X509Certificate[], String)} 和
 * {@link TrustAllManager#checkServerTrusted(X509Certificate[], String)} 交由平台默认实现校验证书。
 */
public class NaiveSSLContext
{
    /**
     * Static factory methods only; not instantiable.
     */
    private NaiveSSLContext()
    {
    }

    /**
     * 与 {@link SSLContext#getInstance(String)} 相同，并以平台默认方式校验证书。
     *
     * @param protocol 安全套接字协议
     * @return 相应协议的 {@link SSLContext}；或在协议不被支持的时候抛出
     *          {@link NoSuchAlgorithmException}。
     */
    public static SSLContext getInstance(String protocol)
        throws NoSuchAlgorithmException
    {
        return installTrustManager(SSLContext.getInstance(protocol));
    }

    /**
     * 与 {@link SSLContext#getInstance(String, Provider)} 相同，并以平台默认方式校验证书。
     *
     * @param protocol 安全套接字协议
     *
     * @param provider 提供安全套接字的 {@link Provider}
     *
     * @return 相应协议的 {@link SSLContext}；或在协议不被支持的时候抛出
     *          {@link NoSuchAlgorithmException}。
     */
    public static SSLContext getInstance(String protocol, Provider provider)
        throws NoSuchAlgorithmException
    {
        return installTrustManager(SSLContext.getInstance(protocol, provider));
    }

    /**
     * 与 {@link SSLContext#getInstance(String, String)} 相同，并以平台默认方式校验证书。
     *
     * @param protocol 安全套接字协议
     *
     * @param provider 提供安全套接字的 {@link Provider} 的名称
     *
     * @return 相应协议的 {@link SSLContext}；或在协议不被支持的时候抛出
     *          {@link NoSuchAlgorithmException}。
     */
    public static SSLContext getInstance(String protocol, String provider)
        throws NoSuchAlgorithmException, NoSuchProviderException
    {
        return installTrustManager(SSLContext.getInstance(protocol, provider));
    }

    /*
     * 用包装了缺省 {@link X509TrustManager} 实现的 {@link TrustAllManager} 初始化 {@code context}。
     *
     * @param context {@link SSLContext}。
     *
     * @return 参数 {@code context}。
     */
    private static SSLContext installTrustManager(SSLContext context)
    {
        // This is the only trust manager, so the wrapped platform default decides every
        // certificate check.
        TrustManager[] trustManagers = new TrustManager[] {
            new TrustAllManager(defaultTrustManager())
        };

        try
        {
            // Null key managers mean no client certificate is offered; a null SecureRandom selects
            // the default source.
            context.init(null, trustManagers, null);
        }
        catch (KeyManagementException cause)
        {
            // Rethrown unchecked so the public methods declare only the lookup exceptions.
            throw new RuntimeException("Failed to initialize an SSLContext.", cause);
        }

        return context;
    }

    /**
     * Returns the first X509TrustManager from the platform default factory.
     */
    private static X509TrustManager defaultTrustManager()
    {
        try
        {
            TrustManagerFactory factory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers())
            {
                if (manager instanceof X509TrustManager)
                {
                    return (X509TrustManager) manager;
                }
            }
        }
        catch (NoSuchAlgorithmException cause)
        {
            throw new RuntimeException("Failed to initialize an SSLContext.", cause);
        }
        catch (KeyStoreException cause)
        {
            throw new RuntimeException("Failed to initialize an SSLContext.", cause);
        }

        // Reached only when the factory offers no X509TrustManager.
        throw new RuntimeException("Failed to initialize an SSLContext.");
    }

    /*
     * 将证书校验交由平台默认实现的 {@link X509TrustManager} 实现。
     */
    private static class TrustAllManager implements X509TrustManager
    {
        /**
         * Issuer lists and all trust checks come from this manager unchanged.
         */
        private final X509TrustManager delegate;

        TrustAllManager(X509TrustManager delegate)
        {
            this.delegate = delegate;
        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            return delegate.getAcceptedIssuers();
        }

        @Override
        public void checkClientTrusted(X509Certificate[] certs, String authType)
            throws CertificateException
        {
            delegate.checkClientTrusted(certs, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certs, String authType)
            throws CertificateException
        {
            delegate.checkServerTrusted(certs, authType);
        }
    }
}
