#!/bin/bash
# Packages src/main/res with Debian's aapt, every resource pinned to its id in the given R.java,
# and unpacks the classes of the AARs the build needs. Called by the pom: build-res.sh <build dir>
set -e
cd "$(dirname "$0")"
OUT="$1"
FW=/usr/share/android-framework-res/framework-res.apk
RJAVA=src/main/java/com/dorvolin/doormaster/R.java
MANIFEST=src/main/AndroidManifest.xml
mkdir -p "$OUT/res-list" "$OUT/res-pin/values" "$OUT/classes"

# pass 1: what res/ defines
rm -rf "$OUT/res-list"/*
aapt package -m -J "$OUT/res-list" -M "$MANIFEST" -S src/main/res -I "$FW" --auto-add-overlay
list() { sed -nE 's/.*static final class ([a-z]+).*/T \1/p; s/.*static final int ([A-Za-z0-9_]+) *= *(0x[0-9a-fA-F]+);.*/\1 \2/p' "$1" |
  awk '$1=="T" {t=$2; next} {print t, $1, $2}' | sort; }
list "$OUT/res-list/com/dorvolin/doormaster/R.java" | awk '{print $1, $2}' > "$OUT/defined.txt"
list "$RJAVA" > "$OUT/given.txt"

# each defined resource must be one R.java names
extra=$(join -v1 <(awk '{print $1"/"$2}' "$OUT/defined.txt" | sort) <(awk '{print $1"/"$2}' "$OUT/given.txt" | sort))
if [ -n "$extra" ]; then echo "resources R.java lacks: $extra" >&2; exit 1; fi

# pass 2: pin ids, declare view ids, package
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  awk '$1=="id" {printf "  <item type=\"id\" name=\"%s\"/>\n", $2}' "$OUT/given.txt"
  join <(awk '{print $1"/"$2}' "$OUT/defined.txt" | sort) <(awk '{print $1"/"$2, $3}' "$OUT/given.txt" | sort) |
    awk '{split($1,a,"/"); printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", a[1], a[2], $2}'
  awk '$1=="id" {printf "  <public type=\"id\" name=\"%s\" id=\"%s\"/>\n", $2, $3}' "$OUT/given.txt"
  echo '</resources>'
} > "$OUT/res-pin/values/public.xml"
aapt package -f -M "$MANIFEST" -S "$OUT/res-pin" -S src/main/res -I "$FW" --auto-add-overlay -F "$OUT/res.apk"

# AAR classes: support-compat for the compile and run, androidx.test monitor for the tests
for a in support-compat monitor; do
  (cd "$OUT" && rm -rf aar-$a && mkdir aar-$a && cd aar-$a && jar xf ../aars/$a.aar classes.jar && mv classes.jar ../$a.jar)
done
(cd "$OUT/classes" && jar xf ../support-compat.jar)
