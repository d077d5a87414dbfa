#!/usr/bin/env bash
# Installs the Debian packages the build and tests need, then starts (when not running) the NTP
# server, Debian's chronyd on 127.0.0.1:123, and the update server's stand-in on 127.0.0.1:8765.
set -e
cd "$(dirname "$0")"
need=""
command -v aapt >/dev/null || need="$need aapt"
[ -f /usr/share/android-framework-res/framework-res.apk ] || need="$need android-framework-res"
[ -x /usr/sbin/chronyd ] || need="$need chrony"
if [ -n "$need" ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need
fi
pid=/tmp/timecalibrator-chronyd.pid
if ! { [ -f $pid ] && kill -0 "$(cat $pid)" 2>/dev/null; }; then
  printf '%s\n' 'local stratum 8' 'allow 127.0.0.1' 'bindaddress 127.0.0.1' 'cmdport 0' \
    "pidfile $pid" 'driftfile /tmp/timecalibrator-chrony.drift' \
    > /tmp/timecalibrator-chrony.conf
  # -x: serve the time without ever setting this machine's clock.
  /usr/sbin/chronyd -x -u root -f /tmp/timecalibrator-chrony.conf
fi
# The stand-in serves this checkout's stubs/update; one started from another checkout is stopped.
serve="http.server --bind 127.0.0.1 --directory $PWD/stubs/update 8765"
if ! pgrep -f "$serve" >/dev/null; then
  pkill -f "http.server --bind 127.0.0.1 --directory .*8765" && sleep 0.5
  nohup python3 -m $serve > /tmp/timecalibrator-update.log 2>&1 &
  for i in 1 2 3 4 5 6 7 8 9 10; do (exec 3<>/dev/tcp/127.0.0.1/8765) 2>/dev/null && break; sleep 0.5; done
fi
