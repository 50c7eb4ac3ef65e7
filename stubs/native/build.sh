#!/usr/bin/env bash
# Builds the native stand-ins in stubs/native into the folder given ($1); the tests find them
# through java.library.path and jna.library.path. Each stand-in adds its own line below.
set -euo pipefail
out=$1
here=$(cd "$(dirname "$0")" && pwd)
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
jni="-I$jdk/include -I$jdk/include/linux"
mkdir -p "$out"
gcc -shared -fPIC -O2 $jni "$here/sfnative/sfnative.c" -lm -o "$out/libsfnative.so"
gcc -shared -fPIC -O2 -Wall $jni -o "$out/libautoreplyprint.so" "$here/autoreplyprint/autoreplyprint.c" -lqrencode -ljbig -lpthread
