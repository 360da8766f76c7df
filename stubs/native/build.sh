#!/bin/sh
# Builds the stand-in native libraries of stubs/native (see the comment at the top of each source)
# into target/native: libJNIPKCS11_64.so, libJNICAPI_64.so, libualjni_64.so.
# Usage: sh stubs/native/build.sh [output directory]
set -e
cd "$(dirname "$0")/../.."
OUT=${1:-target/native}
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
CFLAGS="-shared -fPIC -O2 -Wall -I$JAVA_HOME/include -I$JAVA_HOME/include/linux"
mkdir -p "$OUT"
gcc $CFLAGS -o "$OUT/libJNIPKCS11_64.so" stubs/native/jnipkcs11.c -ldl
gcc $CFLAGS -o "$OUT/libualjni_64.so" stubs/native/ualjni.c
gcc $CFLAGS -o "$OUT/libJNICAPI_64.so" stubs/native/jnicapi.c
