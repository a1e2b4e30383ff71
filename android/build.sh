#!/bin/bash
# The build steps that Maven has no plugin for, run by pom.xml in generate-sources:
# unpack the AARs (their classes go to target/classes, their res to aapt), copy Debian's word
# lists into the assets, run aapt (R.java and the resources APK), write the config that
# Robolectric reads, and compile the native library paroliere-lib for this machine.
# Arguments: the target folder and the JDK's home (for the JNI headers).
set -e
T="$1"
JH="$2"
B="$(cd "$(dirname "$0")/.." && pwd)"
rm -rf "$T/aar" "$T/assets"
mkdir -p "$T/aar" "$T/assets" "$T/classes" "$T/generated-sources/r" "$T/native" "$T/test-classes/com/android/tools"

RES=()
PKGS=()
for a in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$a" .aar)"
    mkdir -p "$d"
    unzip -qo "$a" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
    done
    if [ -d "$d/res" ]; then RES+=(-S "$d/res"); fi
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done

# The asset names are the ones that src/main/cpp/paroliere-lib.c opens.
cp /usr/share/dict/american-english "$T/assets/english.txt"
cp /usr/share/dict/italian "$T/assets/italian.txt"
cp /usr/share/dict/spanish "$T/assets/spanish.txt"
cp /usr/share/dict/french "$T/assets/french.txt"
cp /usr/share/dict/ngerman "$T/assets/german.txt"

aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$B/src/main/res" "${RES[@]}" -A "$T/assets" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${PKGS[*]}")"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.talvovan.paroliere
PROPS

gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" \
    -o "$T/native/libparoliere-lib.so" "$B/src/main/cpp/paroliere-lib.c" -lpthread
