#!/usr/bin/env bash
# Run by the build (generate-test-resources): a key pair and self-signed certificate (keytool) for
# every host the app calls, a truststore holding it, and a hosts file mapping those hosts to this
# machine. All under <target>/stub-tls; the keystore password is made here and stays there.
# Usage: stub-tls.sh <project.build.directory>
set -euo pipefail
OUT=$(mkdir -p "${1:?target}/stub-tls" && cd "$1/stub-tls" && pwd)
# a loopback address of this checkout's own (127.0.N.1), so test runs of two checkouts don't share port 443
ADDR=127.0.$(( $(echo "$OUT" | cksum | cut -d' ' -f1) % 250 + 1 )).1
HOSTS="guides.example iosdata.guidedata.example iosdata.example update.guideservice.example update.example
 accounts.example service.example coupons.service.example travelapp.example journalsync.example
 api.guideservice.example api.travelguide.example travelguide-web.example api.guideapp.example
 cdn.travelapp.example cdn.guideapp.example cdn.app.example short.guideapp.example prod.travelapp.example
 api.openweathermap.org api.flightstats.com maps.googleapis.com fcm.googleapis.com"
if [ -f "$OUT/server.p12" ] && [ -f "$OUT/hosts" ] && [ "$(sed -n 1p "$OUT/hosts")" = "$ADDR $(echo $HOSTS)" ]; then exit 0; fi
rm -f "$OUT"/server.p12 "$OUT"/truststore.jks "$OUT"/server.crt
pass=$(head -c 18 /dev/urandom | base64 | tr -d '/+=')
printf '%s' "$pass" > "$OUT/keystore.pass"
san=$(for h in $HOSTS; do printf 'dns:%s,' "$h"; done)
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 365 -dname CN=stub-server \
  -ext "SAN=${san%,}" -storetype PKCS12 -keystore "$OUT/server.p12" -storepass "$pass" -keypass "$pass" 2>/dev/null
keytool -exportcert -rfc -alias stub -keystore "$OUT/server.p12" -storepass "$pass" -file "$OUT/server.crt" 2>/dev/null
keytool -importcert -noprompt -alias stub -file "$OUT/server.crt" -storetype JKS -keystore "$OUT/truststore.jks" -storepass changeit 2>/dev/null
printf '%s\n127.0.0.1 localhost\n' "$ADDR $(echo $HOSTS)" > "$OUT/hosts"
echo "stub-tls: certificate, truststore and hosts file in $OUT"
