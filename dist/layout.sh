#!/bin/bash
# Completes the install directory after Maven has copied the jars to lib/ and LWJGL's natives to
# native/: the anchor files by which each app finds its install dir (named from the code), the
# native stand-ins, the host stand-ins, and the fire editor's lite jar that teltaria loads.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
inst=$1
elta=$(sed -n 's/.*super("\([^"]*\)", cmdLineArgs).*/\1/p' "$top/002_eltabex/src/main/java/eltabex/EltaBex.java" | head -1)
egress=$(sed -n 's/.*String NAME = "\([^"]*\)".*/\1/p' "$top/001_merlin/src/main/java/merlin/Version.java")
touch "$inst/$elta.exe" "$inst/$egress.exe"
cp "$top"/stubs/target/native/*.so "$inst/native/"
mkdir -p "$inst/hosts" && cp "$top"/stubs/target/hosts/* "$inst/hosts/"
# The egress modeller looks for its results viewer under this name in the install dir.
cp "$top/stubs/target/hosts/behemoth" "$inst/Behemoth.exe"
# The lite jar: eltabex and melvotra classes, no teltaria (its loader is child-first).
mkdir -p "$inst/lib/eltabex-lite"
tmp=$(mktemp -d)
(cd "$tmp" && unzip -qo "$inst/lib/melvotra.jar" && unzip -qo "$inst/lib/eltabex.jar" \
	&& rm -rf META-INF teltaria && jar cf "$inst/lib/eltabex-lite/eltabex.jar" .)
rm -rf "$tmp"
