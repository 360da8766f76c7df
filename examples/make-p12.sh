#!/usr/bin/env bash
# Makes a PKCS#12 file for the example: a user key and certificate issued by a small CA, with the
# CA certificate beside it. Usage: examples/make-p12.sh <file.p12> <password>
set -euo pipefail
out=$1; pw=$2
dir=$(mktemp -d)
mkdir -p "$(dirname "$out")"; rm -f "$out"
keytool -genkeypair -alias ca -dname "CN=Example CA" -ext bc:c -keyalg RSA -keystore "$dir/ca.p12" -storepass "$pw"
keytool -genkeypair -alias me -dname "CN=Example User" -keyalg RSA -keystore "$out" -storepass "$pw"
keytool -exportcert -rfc -alias ca -keystore "$dir/ca.p12" -storepass "$pw" \
  | keytool -importcert -noprompt -alias ca -keystore "$out" -storepass "$pw"
keytool -certreq -alias me -keystore "$out" -storepass "$pw" \
  | keytool -gencert -rfc -alias ca -keystore "$dir/ca.p12" -storepass "$pw" \
  | keytool -importcert -alias me -keystore "$out" -storepass "$pw"
rm -rf "$dir"
