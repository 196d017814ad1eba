#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes on the class path (target/classes) and compiles the app's and the
# libraries' resources with Debian's aapt into target/resources.ap_ and the R sources.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r"
res_args=() packages=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-x/$name"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"; done
  [ -d "$dir/res" ] || continue
  # aapt 10 knows resources up to API 29: folders qualified for later versions are left out.
  find "$dir/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
  res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
# What aapt 10 does not read in these libraries, written in forms that it does.
find "$T/aar-x" -path '*/res/*' -name '*.xml' -print0 | xargs -0 perl -0pi -e '
  s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
  s{<attr format="[^"]*" name="(android:[^"]+)"}{<attr name="$1"}g;
  s{<attr name="(android:[^"]+)" format="[^"]*"}{<attr name="$1"}g;
  s{<dimen name="([^"]+)">(-?[\d.]+%)</dimen>}{<item type="dimen" format="fraction" name="$1">$2</item>}g;
  s{<attr name="android:lStar"\s*/>\s*}{}g;
  s{"\@id/}{"\@+id/}g;
'
# <macro> values are put in place of their @macro/ references, then the macros are dropped.
mapfile -t macro_files < <(grep -rl '<macro ' "$T/aar-x" --include='*.xml' || true)
if [ ${#macro_files[@]} -gt 0 ]; then
  perl -0ne 'while (/<macro name="([^"]+)">([^<]*)<\/macro>/g) { print "$1\t$2\n" }' "${macro_files[@]}" > "$T/macros.tsv"
  find "$T/aar-x" -path '*/res/*' -name '*.xml' -print0 | xargs -0 perl -0pi -e '
    BEGIN { local $/ = "\n"; open(M, "<", "'"$T"'/macros.tsv"); while (<M>) { chomp; my ($k, $v) = split /\t/, $_, 2; $m{$k} = $v } close M }
    s{<macro name="[^"]+">[^<]*</macro>\s*}{}g;
    1 while s{\@macro/([\w.]+)}{$m{$1}}g;
  '
fi
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${res_args[@]}" -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/resources.ap_"
# core's classes read ColorStateListItem_android_lStar, dropped above with the attribute: it gets
# the index of the app attribute lStar that stands beside it.
find "$T/generated-sources/r" -name R.java -print0 | xargs -0 perl -pi -e '
  s{^(\s*public static (?:final )?int ColorStateListItem_lStar\s*=\s*(\d+);)}{$1\n        public static final int ColorStateListItem_android_lStar = $2;}'
