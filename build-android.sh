#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that Maven resolved (their jars into the
# class path, their res for aapt) and has Debian's aapt generate R from the app's resources.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/aars $t/classes $t/test-aar-classes/com/android/tools $t/generated-sources/r
res=() packages=()
for aar in $(tr ':' ' ' < $t/aars-all.txt); do
  dir=$t/aars/$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")-$(basename "$aar" .aar)
  if [ ! -f "$dir.done" ]; then
    unzip -qo "$aar" -d "$dir"
    out=$t/test-aar-classes
    grep -qF "$aar" $t/aars-main.txt && out=$t/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      # unzip exits 11 for a jar that holds nothing but META-INF
      [ ! -f "$jar" ] || unzip -qo "$jar" -x 'META-INF/*' -d $out || [ $? = 11 ]
    done
    touch "$dir.done"
  fi
  grep -qF "$aar" $t/aars-main.txt || continue
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r --extra-packages "$extra" -F $t/resources.ap_
cat > $t/test-aar-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
PROPS
