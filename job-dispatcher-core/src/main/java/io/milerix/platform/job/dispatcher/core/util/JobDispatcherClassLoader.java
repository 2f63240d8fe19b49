/*
 * Puts environment jar files on the class path at run time, once per process. The first call to
 * updateSystemClassLoaderWithEnvironmentJars builds the singleton, whose constructor gets the
 * local jar paths for the given compute type and adds them. Later calls do nothing, whatever
 * compute type or entity type they pass. Jars go straight onto the system class loader when it is
 * a URLClassLoader; otherwise they go on a new child loader set as the calling thread's context
 * class loader.
 */
package io.milerix.platform.job.dispatcher.core.util;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobDispatcherClassLoader {
    private static final Logger log = LoggerFactory.getLogger(JobDispatcherClassLoader.class);
    /**
     * Assigned only inside the synchronized method; non-null means the jars have already been
     * added.
     */
    private static JobDispatcherClassLoader INSTANCE = null;

    private JobDispatcherClassLoader(ComputeType computeType){
        List<String> jarUrls = JobDispatcherUtils.getLocalEnvironmentJarFiles(computeType);
        addJarsToClasspath(jarUrls);
    }

    public synchronized static void updateSystemClassLoaderWithEnvironmentJars(ComputeType computeType, EntityType entityType) {
        if (INSTANCE == null){
            INSTANCE = new JobDispatcherClassLoader(computeType);
        }
    }

    private static void addJarsToClasspath(List<String> files) {
        // Since Java 9 the system class loader is no URLClassLoader and cannot be appended to: the
        // jars then go on a class loader above it, which becomes this thread's context class loader
        // (threads it starts inherit it; Hadoop and ServiceLoader load through it).
        if (!(ClassLoader.getSystemClassLoader() instanceof URLClassLoader)) {
            List<URL> urls = new ArrayList<>();
            for (String file : files) {
                try {
                    urls.add(new File(file).toURI().toURL());
                } catch (MalformedURLException e) {
                    throw new IWException("Failed to invoke method: ", e);
                }
            }
            // The new loader has the system class loader as parent and delegates to it first, so
            // classes already visible there keep coming from it.
            Thread.currentThread().setContextClassLoader(new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader()));
            return;
        }
        URLClassLoader systemClassLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();

        // Adding jars to the classpath
        Method addMethod;
        try {
            Class<?> sysClass = URLClassLoader.class;
            Class<?>[] parameters = new Class<?>[]{URL.class};
            // addURL is protected on URLClassLoader, so it is found by reflection and made
            // accessible before being invoked on the system loader for each file.
            addMethod = sysClass.getDeclaredMethod("addURL", parameters);
            addMethod.setAccessible(true);

            for (String file : files) {
                File f = new File(file);
                addMethod.invoke(systemClassLoader, f.toURI().toURL());
            }
        } catch (NoSuchMethodException e) {
            throw new IWException("Failed to find method: ", e);
        } catch (MalformedURLException | IllegalAccessException | InvocationTargetException e) {
            throw new IWException("Failed to invoke method: ", e);
        }
    }

}
