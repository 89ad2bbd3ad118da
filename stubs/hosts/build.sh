#!/bin/sh
# Builds the host stand-ins (see the C files beside this script) for the stubs module's Maven
# build: one program for each *.c here, named after it.
# usage: build.sh <output dir>
set -e
out=$1
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"
for src in "$here"/*.c; do
	name=$(basename "$src" .c)
	gcc -O2 -Wall -o "$out/$name" "$src"
done
