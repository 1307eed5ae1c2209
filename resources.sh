#!/usr/bin/env bash
# Run by Maven before compiling: puts the classes of the AARs copied to target/aar into target/classes,
# and has Debian's aapt build R for the app and each library, and the resources apk Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
rm -rf target/aars target/r
mkdir -p target/aars target/r target/classes
res=(-S src/main/res)
packages=()
for aar in target/aar/*.aar; do
    dir=target/aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes
    if [ -d "$dir/res" ]; then
        # aapt rejects <id name="…"/>
        find "$dir/res" -name '*.xml' -exec sed -i 's|<id name=|<item type="id" name=|g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/r -F target/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d target/classes $(find target/r -name R.java)
