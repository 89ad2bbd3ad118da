#!/bin/sh
# Builds the native stand-ins (see the C files beside this script) for the stubs module's
# Maven build: one shared library for each name that the programs' loadLib("...") calls load,
# the names read from their sources. FreeImage is an image library the stand-in renderer never
# calls, so its library is empty; every other library holds all the *.c files here.
# usage: build.sh <suite root> <JDK home> <output dir>
set -e
root=$1
jdk=$2
out=$3
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"
names=$(sed -n 's/.*loadLib("\([^"]*\)").*/\1/p' \
	"$root/002_eltabex/src/main/java/eltabex/EltaBex.java" \
	"$root/001_merlin/src/main/java/merlin/MerlinApp.java" | sort -u)
for name in $names; do
	if [ "$name" = FreeImage ]; then
		set -- -x c /dev/null
	else
		set -- "$here"/*.c
	fi
	gcc -shared -fPIC -O2 -Wall -pthread -I"$jdk/include" -I"$jdk/include/linux" \
		-o "$out/lib$name.so" "$@"
done
