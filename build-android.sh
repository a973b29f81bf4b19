#!/usr/bin/env bash
# build-android.sh - the Android steps Maven has no plugin for. Run by exec-maven-plugin (phase
# generate-sources) after maven-dependency-plugin wrote $ANDROID_OUT/cp-main.txt and cp-test.txt
# (class paths that still name the .aar files).
#  1. unpacks every AAR into $ANDROID_OUT/aar/<name>/ (classes.jar, libs/*.jar, res/, AndroidManifest.xml)
#  2. "merged" manifest + aapt: app res + every AAR's res -> $ANDROID_OUT/resources.ap_, and R.java for
#     the app package and for every library package (--extra-packages) -> $ANDROID_OUT/r
#  3. kotlinc argfiles with the whole class path (jars + AAR classes): kotlinc-main.args, kotlinc-test.args
#  4. aar-classpath.jar: a manifest-only jar whose Class-Path names the AAR jars (for surefire)
#  5. test-config/com/android/tools/test_config.properties for Robolectric (binary resources)
# Needs: bash, unzip, sed, awk, perl, jar (JDK), aapt + android-framework-res (Debian packages).
set -euo pipefail

: "${ANDROID_OUT:?}" "${ANDROID_PACKAGE:?}" "${ANDROID_MANIFEST:?}" "${ANDROID_FRAMEWORK_RES:?}"
: "${MAIN_SRC:?}" "${MAIN_CLASSES:?}"
ANDROID_RES=${ANDROID_RES:-}
ANDROID_ASSETS=${ANDROID_ASSETS:-}
ANDROID_TEST_MANIFEST=${ANDROID_TEST_MANIFEST:-}

command -v aapt >/dev/null || { echo "build-android.sh: aapt not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$ANDROID_FRAMEWORK_RES" ] || { echo "build-android.sh: $ANDROID_FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }

OUT=$ANDROID_OUT
AARS=$OUT/aar
mkdir -p "$AARS"

# .../<lastgroup>/<artifact>/<version>/<file>.aar -> lastgroup.artifact-version
aar_name() { awk -F/ '{print $(NF-3)"."$(NF-2)"-"$(NF-1)}' <<<"$1"; }
entries() { tr ':' '\n' <"$1" | sed '/^$/d'; }
aar_dirs() { local a; for a in $(entries "$OUT/cp-test.txt" | grep '\.aar$'); do echo "$AARS/$(aar_name "$a")"; done; }

# ---- 1. unpack the AARs (again only when the .aar is newer than the stamp)
for aar in $(entries "$OUT/cp-test.txt" | grep '\.aar$'); do
  d=$AARS/$(aar_name "$aar")
  if [ ! -f "$d/.unpacked" ] || [ "$aar" -nt "$d/.unpacked" ]; then
    rm -rf "$d" && mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    # aapt (v1) does not know the <id name="x"/> short form of aapt2-built AARs
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec \
        sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
    touch "$d/.unpacked"
  fi
done

# Framework attributes newer than the framework-res.apk aapt links against (API 29 on Debian), e.g.
# android:lStar (API 31) in androidx.core's ColorStateListItem: <attr name="android:X"/> becomes a local
# <attr name="android_X" .../>, so the R.styleable field (<Styleable>_android_X) that the library code
# reads still exists; the attribute is then never set, as on an API 29 device.
fw_attrs=$OUT/framework-attrs.txt
if [ ! -s "$fw_attrs" ] || [ "$ANDROID_FRAMEWORK_RES" -nt "$fw_attrs" ]; then
  aapt dump resources "$ANDROID_FRAMEWORK_RES" | grep -oE ' android:attr/[A-Za-z0-9_]+' | sed 's# android:attr/##' | sort -u >"$fw_attrs"
fi
missing=$(grep -rhoE '<attr name="android:[A-Za-z0-9_]+"' "$AARS"/*/res/values* 2>/dev/null | sed 's/.*android://; s/"$//' | sort -u | comm -23 - "$fw_attrs" || true)
for a in $missing; do
  grep -rlE "<attr name=\"android:$a\"" "$AARS"/*/res/values* | xargs -r sed -i -E \
    "s#<attr name=\"android:$a\"[[:space:]]*/>#<attr name=\"android_$a\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>#g"
done

# class path entries with every .aar replaced by its classes.jar and libs/*.jar
expand() {
  local e d
  for e in $(entries "$1"); do
    case "$e" in
      *.aar)
        d=$AARS/$(aar_name "$e")
        if [ -f "$d/classes.jar" ]; then echo "$d/classes.jar"; fi
        if [ -d "$d/libs" ]; then find "$d/libs" -name '*.jar' | sort; fi
        ;;
      *) echo "$e" ;;
    esac
  done
}

# ---- 2. manifest and resources
manifest=$ANDROID_MANIFEST
if [ ! -f "$manifest" ]; then
  # no manifest in the sources: a minimal one, so that aapt and Robolectric have one to read
  manifest=$OUT/AndroidManifest.generated.xml
  printf '%s\n' '<?xml version="1.0" encoding="utf-8"?>' \
    "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"$ANDROID_PACKAGE\">" \
    '    <uses-sdk android:minSdkVersion="24" android:targetSdkVersion="35" />' \
    '    <application></application>' \
    '</manifest>' >"$manifest"
fi
# the app package: the manifest's package attribute, else $ANDROID_PACKAGE (then written into the merged copy)
PKG=$(perl -0777 -ne 'print $1 if /<manifest\b[^>]*?\bpackage="([^"]+)"/s' "$manifest")
PKG=${PKG:-$ANDROID_PACKAGE}
# "Merged" manifest (the one Robolectric reads): the app manifest + the <activity> elements of the AAR
# manifests (e.g. ComponentActivity from ui-test-manifest, for createComposeRule) + everything inside
# <application> of the optional test manifest (activities only tests use). Providers, receivers and
# services of the libraries (androidx.startup initializers, profileinstaller) are NOT merged.
lib_manifests=()
for d in $(aar_dirs); do [ -f "$d/AndroidManifest.xml" ] && lib_manifests+=("$d/AndroidManifest.xml"); done
merged=$OUT/AndroidManifest.xml
perl -e '
  my ($main, $pkg, $test, @libs) = @ARGV;
  sub slurp { local $/; open(my $h, "<", $_[0]) or return ""; my $s = <$h>; close $h; $s }
  my $m = slurp($main); my $add = "";
  $m =~ s{<manifest\b}{<manifest package="$pkg"}s unless $m =~ m{<manifest\b[^>]*?\bpackage="}s;
  for my $f (@libs) {
    my $x = slurp($f); $x =~ s/<!--.*?-->//sg;
    while ($x =~ m{(<activity\b[^>]*?/>|<activity\b[^>]*[^/]>.*?</activity>)}sg) { $add .= "        $1\n"; }
  }
  if ($test ne "" && -f $test) {
    my $t = slurp($test); $t =~ s/<!--.*?-->//sg;
    $add .= "$1\n" if $t =~ m{<application\b(?:[^>]*[^/])?>(.*?)</application>}s;
  }
  $m =~ s{<application\b([^>]*?)/>}{<application$1></application>}s;
  $m =~ s{</application>}{$add    </application>}s or die "no <application> in $main\n";
  print $m;
'  "$manifest" "$PKG" "$ANDROID_TEST_MANIFEST" "${lib_manifests[@]}" >"$merged"

res_args=()
if [ -n "$ANDROID_RES" ] && [ -d "$ANDROID_RES" ]; then res_args+=(-S "$ANDROID_RES"); fi
pkgs=()
for d in $(aar_dirs); do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  if [ -n "$p" ] && [ "$p" != "$PKG" ]; then pkgs+=("$p"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
asset_args=()
if [ -n "$ANDROID_ASSETS" ] && [ -d "$ANDROID_ASSETS" ]; then asset_args+=(-A "$ANDROID_ASSETS"); fi

rm -rf "$OUT/r" && mkdir -p "$OUT/r"
aapt package -f -m --auto-add-overlay \
  -M "$merged" -I "$ANDROID_FRAMEWORK_RES" \
  "${res_args[@]}" "${asset_args[@]}" \
  --extra-packages "$extra" \
  -J "$OUT/r" -F "$OUT/resources.ap_" >"$OUT/aapt.log" 2>&1 || { cat "$OUT/aapt.log" >&2; exit 1; }

# an app that keeps a hand-written R.java in its sources gets no second one
app_r=${PKG//.//}/R.java
if [ -f "$MAIN_SRC/$app_r" ]; then rm -f "$OUT/r/$app_r"; fi

# ---- 3. kotlinc argfiles (they replace the class path kotlin-maven-plugin computes)
main_cp=$(expand "$OUT/cp-main.txt" | paste -sd: -)
test_cp=$(expand "$OUT/cp-test.txt" | paste -sd: -)
printf -- "-Xnullability-annotations=@android.annotation:warn\n-classpath %s\n" "$main_cp" >"$OUT/kotlinc-main.args"
printf -- "-Xnullability-annotations=@android.annotation:warn\n-classpath %s:%s\n" "$MAIN_CLASSES" "$test_cp" >"$OUT/kotlinc-test.args"

# ---- 4. pathing jar for surefire: Class-Path (relative to $OUT) = the jars that came out of AARs
mf=$OUT/pathing.mf
{
  echo "Manifest-Version: 1.0"
  line="Class-Path:"
  for j in $(expand "$OUT/cp-test.txt" | grep "^$AARS/"); do line="$line ${j#"$OUT"/}"; done
  # manifest lines hold at most 72 bytes; a continuation line starts with one space
  awk -v s="$line" 'BEGIN { print substr(s, 1, 72); for (i = 73; i <= length(s); i += 71) print " " substr(s, i, 71) }'
} >"$mf"
mkdir -p "$OUT/empty"
rm -f "$OUT/aar-classpath.jar"
jar --create --file "$OUT/aar-classpath.jar" --manifest "$mf" -C "$OUT/empty" .

# ---- 5. Robolectric's build-system config (binary resources from the resource APK)
mkdir -p "$OUT/test-config/com/android/tools"
{
  echo "android_merged_manifest=$merged"
  echo "android_resource_apk=$OUT/resources.ap_"
  echo "android_custom_package=$PKG"
  if [ -n "$ANDROID_ASSETS" ] && [ -d "$ANDROID_ASSETS" ]; then echo "android_merged_assets=$ANDROID_ASSETS"; fi
} >"$OUT/test-config/com/android/tools/test_config.properties"
