#!/bin/bash
# Init script of the platform's Databricks clusters: runs on every node before Spark starts and points the
# platform's jobs at their environment home on DBFS.
echo "export IW_HOME=/dbfs/milerix" >> /databricks/spark/conf/spark-env.sh
