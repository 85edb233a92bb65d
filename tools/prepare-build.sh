#!/bin/bash
# Runs in Maven's initialize phase (see pom.xml). $1 = target directory.
# 1. Unpacks each Android library (AAR) copied to target/aars: its res/ and manifest under target/aar/<name>,
#    its classes into target/classes (test-*.aar into target/test-classes), so kotlinc, javac and Surefire see them.
# 2. Copies src/main/java, less the files listed in README.md's "Files out of the build", to target/app-src.
# 3. Runs Debian's aapt: R for com.vk.quiz and each library package, and the resource table Robolectric reads.
# 4. Builds target/native/libgojni.so, an empty stand-in for the native library that HashCalculator loads
#    (the hash itself is the Java stand-in stubs/CleverHash/CleverHash); tests and the start put it on java.library.path.
set -euo pipefail
T="$1"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
packages=()
res=()
for a in "$T"/aars/*.aar; do
  n=$(basename "$a" .aar)
  d="$T/aar/$n"
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    unzip -q -o "$a" -d "$d"
    out="$T/classes"; case "$n" in test-*) out="$T/test-classes";; esac
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out"
  fi
  case "$n" in test-*) continue;; esac
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

rm -rf "$T/app-src"
mkdir -p "$T/app-src"
(cd src/main/java && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | sort) |
  awk 'NR==FNR { if (/^## /) on = ($0 == "## Files out of the build"); if (on && /^- `/) { split($0, f, "`"); ex[n++] = f[2] }; next }
       { for (i = 0; i < n; i++) if ($0 == ex[i] || index($0, ex[i]) == 1 && substr(ex[i], length(ex[i])) == "/") next; print }' \
      README.md - |
  (cd src/main/java && xargs -r cp --parents -t "$T/app-src")

extra=$(IFS=:; echo "${packages[*]}:com.vk.sdk")
mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages "$extra" -F "$T/resources.ap_"

mkdir -p "$T/native"
[ -f "$T/native/libgojni.so" ] || gcc -shared -fPIC -o "$T/native/libgojni.so" -x c /dev/null
