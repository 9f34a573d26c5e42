package com.sdk.defigard.common.logger;

import java.io.InputStream;

/**
 * Hands AndroidContextSelector the Log4j configuration bundled with the app.
 */
public class AndroidLog4jHelper
{
    /**
     * The bundled XML configuration: console output whose pattern carries the thread name.
     */
    public static InputStream getConfig()
    {
        return AndroidLog4jHelper.class.getResourceAsStream("log4j2-android.xml");
    }
}
