/*
 * Command-line entry point that runs a job class named on the command line. main parses four
 * required options and rejects empty values. It then copies paramJson, appConf and execClass into
 * an IWConfiguration. invokeExecute builds a runtime context from the appConf string and
 * reflectively calls the job's execute method with that context and the same configuration. Any
 * failure, from parsing through to the job itself, surfaces as one IWException wrapping the cause.
 */
package io.milerix.platform.job.dispatcher.core.launcher;

import com.google.common.base.Preconditions;

import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.job.dispatcher.client.api.Context;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.core.context.InteractiveApplicationContext;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterJobLauncher {

  private static final Logger log = LoggerFactory.getLogger(ClusterJobLauncher.class);

  /**
   * OptionBuilder keeps its settings in static state that create consumes and resets. Each chain
   * of calls must therefore end in create before the next one begins, and option building must not
   * run on several threads at once.
   */
  private Options createOptions() {
    Options options = new Options();

    //Argument for parameters json
    OptionBuilder.withArgName("paramJson");
    OptionBuilder.hasArg();
    OptionBuilder.isRequired();
    OptionBuilder.withDescription("JSON parameter");
    options.addOption(OptionBuilder.create("paramJson"));

    //Argument for main class
    OptionBuilder.withArgName("execClass");
    OptionBuilder.hasArg();
    OptionBuilder.isRequired();
    OptionBuilder.withDescription("Main class");
    options.addOption(OptionBuilder.create("execClass"));

    //Argument for application configuration json
    OptionBuilder.withArgName("appConf");
    OptionBuilder.hasArg();
    OptionBuilder.isRequired();
    OptionBuilder.withDescription("Application configuration");
    options.addOption(OptionBuilder.create("appConf"));

    //Argument for IW job id
    OptionBuilder.withArgName("jobId");
    OptionBuilder.hasArg();
    OptionBuilder.isRequired();
    OptionBuilder.withDescription("IW Job ID");
    options.addOption(OptionBuilder.create("jobId"));

    return options;
  }

  /**
   * Parsing fails with ParseException when any of the four required options, jobId included, is
   * absent.
   */
  private CommandLine getCommandLine(Options options, String[] args) throws ParseException {
    CommandLineParser parser = new GnuParser();
    CommandLine line =  parser.parse(options, args);
    return line;
  }

  private void invokeExecute(IWConfiguration configuration) throws ClassNotFoundException, NoSuchMethodException,
      IllegalAccessException, InvocationTargetException, InstantiationException, IOException {
    // The application context comes from a static accessor and is asked for a runtime context
    // built from the raw appConf string, before the job class is even loaded.
    InteractiveApplicationContext interactiveApplicationContext = InteractiveApplicationContext.applicationContext();
    RunTimeContext runTimeContext = interactiveApplicationContext.runtimeContext(
        (String)configuration.get("appConf"));

    ClassLoader classLoader = getClass().getClassLoader();
    // The job class must be visible to this launcher's class loader and must offer a public
    // no-argument constructor and a public execute(Context, IWConfiguration). The runtime context
    // is passed as that Context.
    Class job = classLoader.loadClass((String) configuration.get("execClass"));
    Constructor jobConstructor = job.getConstructor();
    Object jobObject = jobConstructor.newInstance();
    Method exec = job.getMethod("execute", Context.class, IWConfiguration.class);
    // Exceptions thrown by execute arrive wrapped in InvocationTargetException, which main wraps
    // again in IWException.
    exec.invoke(jobObject, runTimeContext, configuration);
  }


  public static void main(String[] args) {
    try{
      ClusterJobLauncher launcher = new ClusterJobLauncher();
      Options options = launcher.createOptions();
      CommandLine line = launcher.getCommandLine(options, args);
      IWConfiguration configuration = new IWConfiguration();

      // JSON parameter
      if(line.hasOption("paramJson")) {
        String paramJson = line.getOptionValue("paramJson");
        // An option given with an empty value fails this check with IllegalArgumentException,
        // which the catch below also wraps.
        Preconditions.checkArgument(StringUtils.isNotEmpty(paramJson), "JSON parameter cannot be empty");
        configuration.put("paramJson", paramJson);
      } else {
        throw new IWException("Param json is not passed as parameter to job");
      }

      // Application configuration
      if(line.hasOption("appConf")) {
        String appConf = line.getOptionValue("appConf");
        Preconditions.checkArgument(StringUtils.isNotEmpty(appConf), "Application configuration cannot be empty");
        configuration.put("appConf", appConf);
      } else {
        throw new IWException("Application Configuration is not passed as parameter to job");
      }

      // Main class
      if(line.hasOption("execClass")) {
        String execClass = line.getOptionValue("execClass");
        Preconditions.checkArgument(StringUtils.isNotEmpty(execClass), "Main class information cannot be empty");
        configuration.put("execClass", execClass);
      } else {
        throw new IWException("Main class is not passed as parameter to job");
      }

      // Invoke execute method of the main class
      launcher.invokeExecute(configuration);
    } catch(Exception e) {
      throw new IWException("Error while trying to launch the job: ", e);
    }
  }
}
