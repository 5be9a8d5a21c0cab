#!/usr/bin/env bash
# Starts the Azure side that AzureApiService needs on this machine, for tests and tries:
# - blob storage: Azurite from the npm registry (the real package, installed into DIR),
#   HTTPS on 127.0.0.1:443 for the account host <account>.blob.core.windows.net;
# - sign-in: the stand-in stubs/calleno/stubs/SignInStub.java (not Entra ID) on 127.0.0.2:443.
# It makes a certificate for both host names (openssl), a trust store and a hosts file, and writes
# DIR/jvm-flags: the JVM settings that point an unchanged client at them.
# Usage: stubs/azure-start.sh [DIR]   (default target/azure; needs root for port 443)
set -euo pipefail
cd "$(dirname "$0")/.."
DIR=${1:-target/azure}
ACCOUNT=callenoaudit
ACCOUNT_KEY=Y2FsbGVuby1sb2NhbC1hY2NvdW50LWtleQ==
CLIENT_SECRET=local-secret
mkdir -p "$DIR/data"

if [ ! -x "$DIR/node_modules/.bin/azurite-blob" ]; then
    npm install --prefix "$DIR" --no-audit --no-fund --silent azurite@3.35.0
fi
if [ ! -f "$DIR/trust.p12" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -keyout "$DIR/key.pem" -out "$DIR/cert.pem" \
        -subj "/CN=$ACCOUNT.blob.core.windows.net" \
        -addext "subjectAltName=DNS:$ACCOUNT.blob.core.windows.net,DNS:login.microsoftonline.com" 2>/dev/null
    openssl pkcs12 -export -in "$DIR/cert.pem" -inkey "$DIR/key.pem" -out "$DIR/signin.p12" -passout pass:changeit
    keytool -importcert -noprompt -alias azure -file "$DIR/cert.pem" -storetype PKCS12 \
        -keystore "$DIR/trust.p12" -storepass changeit >/dev/null
fi
printf '127.0.0.1 localhost %s\n127.0.0.1 %s.blob.core.windows.net\n127.0.0.2 login.microsoftonline.com\n' \
    "$(hostname)" "$ACCOUNT" > "$DIR/hosts"

if [ ! -f target/cp.txt ] || [ ! -f target/test-classes/calleno/stubs/SignInStub.class ]; then
    mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
fi

AZURITE_ACCOUNTS="$ACCOUNT:$ACCOUNT_KEY" nohup "$DIR/node_modules/.bin/azurite-blob" --blobHost 127.0.0.1 --blobPort 443 \
    --cert "$DIR/cert.pem" --key "$DIR/key.pem" --oauth basic --skipApiVersionCheck --disableTelemetry \
    --location "$DIR/data" > "$DIR/azurite.log" 2>&1 &
echo $! > "$DIR/pids"
nohup java -cp "target/test-classes:target/classes:$(cat target/cp.txt)" calleno.stubs.SignInStub \
    127.0.0.2 443 "$DIR/signin.p12" "$CLIENT_SECRET" > "$DIR/signin.log" 2>&1 &
echo $! >> "$DIR/pids"

for _ in $(seq 1 60); do
    if grep -q "listening" "$DIR/signin.log" 2>/dev/null && grep -q "successfully listens" "$DIR/azurite.log" 2>/dev/null; then
        break
    fi
    sleep 1
done
cat "$DIR/azurite.log" "$DIR/signin.log"

echo "-Djdk.net.hosts.file=$PWD/$DIR/hosts -Djavax.net.ssl.trustStore=$PWD/$DIR/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit" \
    > "$DIR/jvm-flags"
