#!/bin/bash
# Called by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied into
# target/aar, puts their classes on the class path, and links the app's resources with theirs
# through Debian's aapt, which makes R and the resource package that Robolectric loads.
set -e
cd "$(dirname "$0")"
alvo="$PWD/target"
mkdir -p "$alvo/classes" "$alvo/test-classes/com/android/tools" "$alvo/generated-sources/r" "$alvo/aar/unpacked"

desempacotar() { # aar, folder of classes
    local pasta="$alvo/aar/unpacked/$(basename "$1" .aar)"
    unzip -qo "$1" -d "$pasta"
    for jar in "$pasta"/classes.jar "$pasta"/libs/*.jar; do
        if [ -f "$jar" ]; then
            unzip -qo "$jar" -d "$2"
        fi
    done
    echo "$pasta"
}

recursos=()
pacotes=()
for aar in "$alvo"/aar/main/*.aar; do
    pasta=$(desempacotar "$aar" "$alvo/classes")
    [ -d "$pasta/res" ] && recursos+=(-S "$pasta/res")
    if [ -s "$pasta/R.txt" ]; then
        pacotes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$pasta/AndroidManifest.xml" | head -1)")
    fi
done

for aar in "$alvo"/aar/test/*.aar; do
    [ -f "$alvo/aar/main/$(basename "$aar")" ] || desempacotar "$aar" "$alvo/test-classes" > /dev/null
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${recursos[@]}" \
    --extra-packages "$(IFS=:; echo "${pacotes[*]}")" \
    -J "$alvo/generated-sources/r" \
    -F "$alvo/mellavik.ap_"

echo "android_resource_apk=$alvo/mellavik.ap_" > "$alvo/test-classes/com/android/tools/test_config.properties"
