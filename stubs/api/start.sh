#!/usr/bin/env bash
# Brings up the campaign API stand-in on localhost:PORT (8443 by default) in the background, unless
# it already answers there with this checkout's certificate. The first run makes that TLS
# certificate and the trust store that the app's JVM is handed (target/api), so nothing secret is
# committed.
set -euo pipefail
cd "$(dirname "$0")/../.."
port=${1:-8443}
dir=target/api
mkdir -p $dir
if [ ! -f $dir/truststore.p12 ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=localhost \
        -addext subjectAltName=DNS:localhost,IP:127.0.0.1 \
        -keyout $dir/key.pem -out $dir/cert.pem 2>/dev/null
    keytool -importcert -noprompt -alias api -file $dir/cert.pem \
        -keystore $dir/truststore.p12 -storetype PKCS12 -storepass authntk >/dev/null 2>&1
fi
answers() { curl -so /dev/null --cacert $dir/cert.pem https://localhost:$port/; }
answers && exit 0
pkill -f "stubs/api/server.py $port " && sleep 0.5
setsid nohup python3 stubs/api/server.py $port $dir/cert.pem $dir/key.pem $dir/videos \
    >$dir/server.log 2>&1 </dev/null &
for _ in $(seq 50); do
    answers && exit 0
    sleep 0.1
done
echo "the API stand-in did not start: see $dir/server.log" >&2
exit 1
