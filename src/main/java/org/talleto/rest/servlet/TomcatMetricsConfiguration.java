/*
 * Registers Micrometer's Tomcat metrics when the metrics property is true, finding the session
 * manager through the servlet context so that session metrics can be included.
 */
package org.talleto.rest.servlet;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.tomcat.TomcatMetrics;

import jakarta.servlet.ServletContext;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.catalina.Manager;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.core.StandardContext;
import org.talleto.spring.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.context.WebApplicationContext;

@Slf4j
@Configuration
@ConditionalOnProperty(value = "artifactory.metrics.enabled", havingValue = "true")
public class TomcatMetricsConfiguration {

    /**
     * Binds the Tomcat metrics, including session metrics when the Tomcat session manager can be found.
     */
    @Bean
    public AutoCloseable defaultTomcatMetrics(MeterRegistry registry, WebApplicationContext webContext) {
        Manager tomcatManager = findManager(webContext.getServletContext());
        // A null manager is still handed to TomcatMetrics; only the warning marks the missing
        // session metrics.
        if (tomcatManager == null) {
            log.warn("Tomcat session metrics will not be available");
        }
        TomcatMetrics tomcatMetrics = new TomcatMetrics(tomcatManager, List.of());
        tomcatMetrics.bindTo(registry);
        // Returned as an AutoCloseable bean, so Spring's inferred close method can release the
        // binding on shutdown.
        return tomcatMetrics;
    }

    /**
     * Reads the attribute under which Tomcat stores its WebResourceRoot and walks to its
     * StandardContext. Null comes back for a null servlet context, a missing attribute or another
     * context type.
     */
    static Manager findManager(ServletContext servletContext) {
        if (servletContext != null
                && servletContext.getAttribute("org.apache.catalina.resources")
                instanceof WebResourceRoot root
                && root.getContext() instanceof StandardContext stdContext) {
            return stdContext.getManager();
        }
        return null;
    }
}
