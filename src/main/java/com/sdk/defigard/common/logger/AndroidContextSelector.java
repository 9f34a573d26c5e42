/*
 * Supplies Log4j with one shared logger context whose XML configuration comes from
 * AndroidLog4jHelper.getConfig rather than from Log4j's own configuration search. Each lookup
 * method starts that context on first use, so whichever is called first reads and applies the
 * configuration. The two getContext variants then prefer a context anchored to the current thread
 * through ContextAnchor and fall back to the shared one. The class name, loader and config
 * location arguments play no part in the result.
 */
package com.sdk.defigard.common.logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.xml.XmlConfigurationFactory;
import org.apache.logging.log4j.core.impl.ContextAnchor;
import org.apache.logging.log4j.core.selector.ContextSelector;

/**
 * Selector that uses Android specific data to configure Log4j so that we do not
 * have to direct Log4j's progress through configuration.
 */
public class AndroidContextSelector implements ContextSelector
{
    /**
     * Static, so every selector instance hands out this same context; it stays unstarted until
     * start runs.
     */
    private static final LoggerContext CONTEXT = new LoggerContext("Default");

    /**
     * Wraps the helper's stream in a ConfigurationSource, lets the XML factory parse it against
     * the given context, and starts the context with the result; an IOException is only printed.
     */
    private void start(LoggerContext context)
    {
        InputStream   stream = AndroidLog4jHelper.getConfig();
        ConfigurationSource source = null;
        try
        {
            source = new ConfigurationSource(stream);
            // The source holds its own copy of the bytes.
            stream.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        Configuration configuration = XmlConfigurationFactory.getInstance().getConfiguration(context, source);

        context.start(configuration);
    }


    @Override
    public LoggerContext getContext(final String fqcn, final ClassLoader loader, final boolean currentContext)
    {
        final LoggerContext context = CONTEXT;
        if(!context.isStarted())
            start(context);
        // A context anchored to this thread takes precedence over the shared one, although the
        // shared one is still started first.
        final LoggerContext ctx = ContextAnchor.THREAD_CONTEXT.get();
        return ctx != null ? ctx:context;
    }

    @Override
    public LoggerContext getContext(final String fqcn, final ClassLoader loader, final boolean currentContext,
                                    final URI configLocation)
    {
        final LoggerContext context = CONTEXT;
        if(!context.isStarted())
            start(context);
        final LoggerContext ctx = ContextAnchor.THREAD_CONTEXT.get();
        return ctx != null ? ctx:context;
    }

    public LoggerContext locateContext(final String name, final String configLocation)
    {
        final LoggerContext context = CONTEXT;
        if(!context.isStarted())
            start(context);
        return context;
    }

    @Override
    public void removeContext(LoggerContext context)
    {

    }

    @Override
    public List<LoggerContext> getLoggerContexts()
    {
        final LoggerContext context = CONTEXT;
        if(!context.isStarted())
            start(context);
        // The caller gets a read-only one-element list holding the shared context.
        final List<LoggerContext> list = new ArrayList<>();
        list.add(context);
        return Collections.unmodifiableList(list);
    }
}
