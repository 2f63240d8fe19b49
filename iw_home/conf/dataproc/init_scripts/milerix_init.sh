#!/bin/bash
# Initialization action of the platform's Dataproc clusters: runs on every node when the cluster is created and
# points the platform's jobs at their environment home.
echo "IW_HOME=/milerix" >> /etc/environment
