/*
 * Entry point that receives a bucket, a data file path, a job id, a main class and an optional
 * interactive class on the command line. It reads the data file from that S3 bucket to learn
 * appConf and paramJson, then calls the main class's static main with those values as arguments.
 * With -ic present, the forwarded arguments also carry -jobId and -execClass set to the
 * interactive class, which is the full option set ClusterJobLauncher requires. Without -ic, only
 * -appConf and -paramJson are passed. Every failure in main is rethrown as an IWException.
 */
package io.milerix.platform.job.dispatcher.core.launcher;

import com.google.common.base.Preconditions;

import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.core.datalake.api.FSAccessPoint;
import io.milerix.platform.job.dispatcher.core.fs.impl.s3.S3FS;
import io.milerix.platform.job.dispatcher.core.fs.impl.s3.S3FSConfiguration;
import io.milerix.platform.job.dispatcher.core.storage.impl.s3.S3StorageConfiguration;
import io.milerix.platform.metadb.core.model.entities.environment.storage.s3.S3ConnectionModel;
import io.milerix.platform.metadb.core.model.entities.environment.storage.s3.S3StorageModel;
import io.vertx.core.json.JsonObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMRClusterJobLauncher {

  private static final Logger log = LoggerFactory.getLogger(EMRClusterJobLauncher.class);

  /**
   * Loads execClass, not ic; the interactive class only travels as an argument to the class that
   * is actually started. For example, with execClass L, ic J and job id 42, L.main receives
   * -appConf A -paramJson P -jobId 42 -execClass J.
   */
  private void invokeExecute(IWConfiguration configuration) throws ClassNotFoundException, NoSuchMethodException,
      IllegalAccessException, InvocationTargetException {
    try {
      ClassLoader classLoader = getClass().getClassLoader();
      Class job = classLoader.loadClass((String) configuration.get("execClass"));

      //Parse parameters
      boolean isInteractive = (configuration.get("ic") == null) ?
          false : true;

      String clazz = configuration.get("ic") == null ?
          (String) configuration.get("execClass") :
          (String) configuration.get("ic");

      List<String> args = new ArrayList<>();
      args.add("-appConf");
      args.add((String) configuration.get("appConf"));
      args.add("-paramJson");
      args.add((String) configuration.get("paramJson"));

      if (isInteractive) {
        args.add("-jobId");
        args.add((String) configuration.get("jobId"));
        args.add("-execClass");
        args.add(clazz);
      }

      String[] params = args.toArray(new String[0]);
      Method exec = job.getMethod("main", String[].class);
      // Static main is called with a null receiver, and the array is cast to Object so reflection
      // passes it as the single String[] argument instead of spreading it as varargs.
      exec.invoke(null, (Object) params);
    } catch (Exception | Error e){
      e.printStackTrace();
      throw e;
    }
  }
  
  /**
   * Four options are required, so parsing fails when any of them is missing; ic is the only
   * optional one. Because of OptionBuilder's static state, each chain must finish with create
   * before the next one starts.
   */
  private static Options createOptions() {
    Options options = new Options();
    
    //Argument for main class
    OptionBuilder.withArgName("execClass");
    OptionBuilder.hasArg();
    OptionBuilder.isRequired();
    OptionBuilder.withDescription("Main class for application");
    options.addOption(OptionBuilder.create("execClass"));
  
    //Argument for bucket name
    OptionBuilder.withArgName("b");
    OptionBuilder.hasArg();
    OptionBuilder.isRequired();
    OptionBuilder.withDescription("Bucket name");
    options.addOption(OptionBuilder.create("b"));

    //Argument for data file name
    OptionBuilder.withArgName("df");
    OptionBuilder.hasArg();
    OptionBuilder.isRequired();
    OptionBuilder.withDescription("Data file name");
    options.addOption(OptionBuilder.create("df"));
    
    //Argument for IW job id
    OptionBuilder.withArgName("jobId");
    OptionBuilder.hasArg();
    OptionBuilder.isRequired();
    OptionBuilder.withDescription("IW job id");
    options.addOption(OptionBuilder.create("jobId"));
    
    //interactive execution class argument
    OptionBuilder.withArgName("ic");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Interactive main class");
    options.addOption(OptionBuilder.create("ic"));
    return options;
  }

  private static CommandLine getCommandLine(Options options, String[] args) throws ParseException {
    CommandLineParser parser = new GnuParser();
    CommandLine line =  parser.parse(options, args);
    return line;
  }

  public static void main(String[] args) {
    try {
      log.debug("Main of EMR Cluster Launcher");
      log.debug("Args Length: " + args.length);
      Arrays.stream(args).forEach(log::debug);

      // Parse arguments
      IWConfiguration configuration = parseConf(args);

      String bucketName = (String) configuration.get("b");
      String launcherConfigFilePath = (String) configuration.get("df");

      // Build storage configuration
      S3ConnectionModel connectionModel = new S3ConnectionModel();
      // The connection is built with only a scheme, a bucket and the credential flag. No keys are
      // set, so the fs.s3 key properties get whatever the model's getters return, and any null
      // ones are dropped with a warning in hdfsConfiguration.
      connectionModel.setScheme("s3://");
      connectionModel.setBucketName(bucketName);
      connectionModel.setIsCredentialSet(true);

      S3StorageModel storageModel = new S3StorageModel();
      storageModel.setConnection(connectionModel);

      S3StorageConfiguration s3StorageConfiguration = new S3StorageConfiguration(storageModel);
      S3FSConfiguration s3FSConfiguration = new S3FSConfiguration(s3StorageConfiguration, FSAccessPoint.CLUSTER);

      // The S3FS is closed when the block ends, after the two values have been copied out of the
      // file.
      try(S3FS s3FS = new S3FS(s3FSConfiguration.hdfsConfiguration(), launcherConfigFilePath)) {
        String dataFile = s3FS.readFileToString(launcherConfigFilePath);
        JsonObject jsonData = new JsonObject(dataFile);
        log.info("Launcher config file content: " + jsonData);

        // Vert.x getString returns null for an absent key, so a file without appConf or paramJson
        // puts null into the configuration, and that null is forwarded as the argument value.
        configuration.put("appConf", jsonData.getString("appConf"));
        configuration.put("paramJson", jsonData.getString("paramJson"));
      }

      // Invoke execute method of the main class
      EMRClusterJobLauncher job = new EMRClusterJobLauncher();
      job.invokeExecute(configuration);

    } catch(Exception e) {
      throw new IWException("Error while trying to launch the job: ", e);
    }
  }

  /**
   * Checks the options in a fixed order and rejects empty values with IllegalArgumentException. ic
   * is copied only when present, and its presence alone later switches invokeExecute into
   * interactive mode.
   */
  private static IWConfiguration parseConf(String[] args) throws ParseException {
    IWConfiguration configuration = new IWConfiguration();

    Options options = createOptions();
    CommandLine line = getCommandLine(options, args);

    // Bucket name
    if(line.hasOption("b")) {
      String bucket = line.getOptionValue("b");
      Preconditions.checkArgument(StringUtils.isNotEmpty(bucket), "Bucket parameter cannot be empty");
      configuration.put("b", bucket);
    } else {
      throw new IWException("Bucket is not passed as parameter to job");
    }
    // Data file name
    if(line.hasOption("df")) {
      String dataFile = line.getOptionValue("df");
      Preconditions.checkArgument(StringUtils.isNotEmpty(dataFile), "Data File parameter cannot be empty");
      configuration.put("df", dataFile);
    } else {
      throw new IWException("Data File is not passed as parameter to job");
    }
    // Job Id
    if(line.hasOption("jobId")) {
      String jobId = line.getOptionValue("jobId");
      Preconditions.checkArgument(StringUtils.isNotEmpty(jobId), "Job Id parameter cannot be empty");
      configuration.put("jobId", jobId);
    } else {
      throw new IWException("Job Id is not passed as parameter to job");
    }
    // Main class
    if(line.hasOption("execClass")) {
      String execClass = line.getOptionValue("execClass");
      Preconditions.checkArgument(StringUtils.isNotEmpty(execClass), "Execution class cannot be empty");
      configuration.put("execClass", execClass);
    } else {
      throw new IWException("Execution class is not passed as parameter to job");
    }
    //Interactive execution class
    if(line.hasOption("ic")) {
      String interactiveClass = line.getOptionValue("ic");
      Preconditions.checkArgument(StringUtils.isNotEmpty(interactiveClass),
          "Interactive Execution class cannot be empty");
      configuration.put("ic", interactiveClass);
    }

    return configuration;
    
  }
}
