#!/usr/bin/env bash
# Links the app's resources with Debian's aapt (v1) against the AARs that Maven copied into
# target/aar-main, the way Gradle would: the AARs' classes go into target/classes, their R classes
# are compiled there too, and Robolectric gets resources.ap_ through test_config.properties.
# The committed R.java stays the app's R; the build fails if aapt gives one of its ids another value.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
package=com.obmetor.kuditcompanion
rm -rf "$target/aar" "$target/gen"
mkdir -p "$target/aar" "$target/gen" "$target/classes" "$target/test-classes/com/android/tools"

res_dirs=()
packages=()
for aar in "$target"/aar-main/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 knows API 29: leave out the folders of newer APIs.
        find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
        # aapt v1 refuses a format on a redefined android: attribute and a fraction as a dimen.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
            -e 's/<attr format="[^"]*" (name="android:[^"]*")/<attr \1/g' \
            -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' \
            -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
        res_dirs+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# Every id that a library names, declared once, as Gradle's merger would.
ids="$target/aar/library-ids/res/values"
mkdir -p "$ids"
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    cat "$target"/aar/*/R.txt | sed -n 's/^int id \([A-Za-z0-9_]*\) .*/\1/p' | sort -u \
        | sed 's#.*#    <item type="id" name="&"/>#'
    echo '</resources>'
} > "$ids/ids.xml"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res_dirs[@]}" -S "$target/aar/library-ids/res" \
    -F "$target/resources.ap_" -J "$target/gen" --extra-packages "$extra"

# The committed R.java keeps its numbers: compare each of its ids with aapt's.
app_r="$target/gen/${package//.//}/R.java"
drift=$(python3 - "$app_r" "src/main/java/${package//.//}/R.java" <<'EOF'
import re, sys
generated = {}
kind = None
for line in open(sys.argv[1]):
    m = re.search(r'class (\w+)', line)
    if m: kind = m.group(1)
    m = re.search(r'int (\w+)=0x([0-9a-f]+);', line)
    if m: generated[(kind, m.group(1))] = int(m.group(2), 16)
kind = None
for line in open(sys.argv[2]):
    m = re.search(r'class (\w+)', line)
    if m: kind = m.group(1)
    m = re.search(r'^\s+(\w+) = (\d+);', line)
    if m and generated.get((kind, m.group(1))) != int(m.group(2)):
        print(f"R.{kind}.{m.group(1)}: committed {m.group(2)}, aapt {generated.get((kind, m.group(1)))}")
EOF
)
if [ -n "$drift" ]; then
    echo "aapt assigned other ids than R.java holds:" >&2
    echo "$drift" >&2
    exit 1
fi
rm "$app_r"
find "$target/gen" -name R.java > "$target/gen/sources.txt"
javac -nowarn -d "$target/classes" @"$target/gen/sources.txt"

for aar in "$target"/aar-test/*.aar; do
    [ -f "$aar" ] || continue
    dir="$target/aar/test-$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    unzip -q -o "$dir/classes.jar" -d "$target/test-classes" -x 'META-INF/*'
done

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=$package
EOF
