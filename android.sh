#!/bin/bash
# Run by Maven in generate-sources: unpacks the AARs onto the class paths, then links src/main/res
# and the libraries' resources with Debian's aapt into R and the resource APK Robolectric reads.
set -e
T=$PWD/target
APP=com.meltavex.meltavex2
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
IFS=: read -ra MAIN < "$T/aars.txt" || true
IFS=: read -ra ALL < "$T/test-aars.txt" || true
RES=()
for aar in "${ALL[@]}"; do
  d="$T/aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  dest="$T/test-classes"
  [[ " ${MAIN[*]} " == *" $aar "* ]] && dest="$T/classes"
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
  [ "$dest" = "$T/classes" ] && [ -d "$d/res" ] || continue
  # Rewrites for what aapt v1 (API 29) refuses.
  for f in "$d"/res/*-v*; do v=${f##*-v}; [[ $v =~ ^[0-9]+$ ]] && (( v > 29 )) && rm -rf "$f"; done
  find "$d/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e 's/<id name=("[^"]*")\s*\/>/<item type="id" name=$1\/>/g;
    s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g;
    s/<dimen name=("[^"]*")>([0-9.]+%)<\/dimen>/<item name=$1 type="dimen" format="fraction">$2<\/item>/g' {} +
  find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
  macros=$(cat "$d"/res/values*/*.xml 2>/dev/null | perl -ne 'print "$1\t$2\n" while /<macro name="([^"]*)">([^<]*)<\/macro>/g')
  if [ -n "$macros" ]; then
    echo "$macros" > "$T/macros.txt"
    find "$d/res" -name '*.xml' -exec perl -0pi -e 'BEGIN { local $/ = "\n"; open M, "'"$T"'/macros.txt"; while (<M>) { chomp; ($k, $v) = split /\t/; $m{$k} = $v } }
      s/\s*<macro name="[^"]*">[^<]*<\/macro>//g; s/\@macro\/([\w.]+)/$m{$1}/g' {} +
  fi
  RES+=(-S "$d/res")
done
# android:lStar (API 31) is missing from framework-res 29: a tiny "android" package declares it.
mkdir -p "$T/lstar/res/values"
echo '<manifest package="android"/>' > "$T/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$T/lstar/res/values/attrs.xml"
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -I /usr/share/android-framework-res/framework-res.apk -F "$T/lstar.apk"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$T/lstar.apk" -F "$T/resources.ap_" -J "$T/generated-sources/r" 2>&1 | grep -v 'entry count inconsistent' || true
R="$T/generated-sources/r/${APP//.//}/R.java"
[ -f "$R" ]
sed -i 's/public static final class/public static class/' "$R"
# Each library reads its own R: one whose inner classes extend the app's.
for d in "$T"/aar/*; do
  [ -s "$d/R.txt" ] && [ -d "$d/res" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  [ "$pkg" = "$APP" ] && continue
  mkdir -p "$T/generated-sources/r/${pkg//.//}"
  { echo "package $pkg; public final class R {"
    for type in $(cut -d' ' -f2 "$d/R.txt" | sort -u); do
      grep -q "public static class $type " "$R" && echo "public static final class $type extends $APP.R.$type {}"
    done
    echo "}"; } > "$T/generated-sources/r/${pkg//.//}/R.java"
done
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP
EOF
