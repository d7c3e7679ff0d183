#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path and makes R
# with aapt from the project's resources and theirs.
set -euo pipefail
cd "$(dirname "$0")/.."
aars=target/aars
mkdir -p target/classes target/generated-sources/r
res_args=()
packages=()
for aar in "$aars"/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d target/classes; fi
    done
    if [ -d "$dir/res" ]; then
        find "$dir/res" -name 'values*.xml' -exec sed -i \
            -e 's#<id \(name="[^"]*"\) */>#<item type="id" \1/>#g' \
            -e 's#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" \(name="android:[^"]*"\)#<attr \1#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_args[@]}" "${assets[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J target/generated-sources/r -F target/resources.ap_
