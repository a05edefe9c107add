#!/bin/sh
# Prepares the stand-ins of stubs/: their TLS key (its SAN lists the names below), the hosts file
# that points those names at this machine, and their classes.
set -e
cd "$(dirname "$0")/.."
T=target; mkdir -p $T/stubs $T/standin-data
NAMES="localhost data.eldatia.example data2.eldatia.example aviationweather.gov bcaws.aviationweather.gov www.airnav.com dataserver.example mobilelink mobilelink.example"
if [ ! -f $T/standin.p12 ]; then
  SAN=$(for n in $NAMES; do printf 'dns:%s,' $n; done)
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext "SAN=${SAN%,}" -keystore $T/standin.p12 -storetype PKCS12 -storepass standin -keypass standin
fi
echo "127.0.0.1 $NAMES" > $T/hosts
javac -d $T/stubs stubs/*.java
