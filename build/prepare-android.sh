#!/usr/bin/env bash
# Android steps of the Maven build (run by maven-antrun-plugin in generate-sources):
# explode the AARs, put their classes on the class paths, run Debian's aapt for R and the
# resource apk, write BuildConfig and Robolectric's test_config.properties.
# Usage: prepare-android.sh <basedir> <build dir> <package> <debug> <excluded-list file>
set -euo pipefail
base=$1 out=$2 pkg=$3 debug=$4 excluded=$5
x=$out/aar-x
mkdir -p "$x" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/generated-sources/buildconfig"

# The app's sources less the files still out of the build (build/excluded.txt: paths under
# src/main/java, one a line, # for comments), copied to the source root that the compilers read.
rm -rf "$out/src-main"
cp -a "$base/src/main/java" "$out/src-main"
{ grep -v "^\s*\(#\|$\)" "$excluded" || true; } | while read -r p; do rm -rf "$out/src-main/"$p; done

explode() { # $1 aar dir, $2 classes dir
    for a in "$1"/*.aar; do
        [ -e "$a" ] || continue
        d=$x/$(basename "$a" .aar)
        [ -d "$d" ] || unzip -qo "$a" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -e "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/MANIFEST.MF' 'module-info.class'
        done
    done
    return 0
}
explode "$out/aar" "$out/classes"
explode "$out/aar-test" "$out/test-classes"

res=(-S "$base/src/main/res")
pkgs=()
for d in "$x"/*/; do
    [ -d "$d/res" ] && [ -s "$d/R.txt" ] || continue
    case "$(basename "$d")" in *espresso*|monitor-*|tracing-*) continue ;; esac
    res+=(-S "$d/res")
done
for d in "$x"/*/; do
    [ -s "$d/R.txt" ] || continue
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && [ "$p" != "$pkg" ] && pkgs+=("$p")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
# The app's assets merged with the AARs' (e.g. threetenabp's time-zone data), as the Android build does.
rm -rf "$out/assets"; cp -a "$base/src/main/assets" "$out/assets"
for d in "$x"/*/assets; do if [ -d "$d" ]; then cp -an "$d/." "$out/assets/"; fi; done
aapt package -f -m --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk \
    -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -A "$out/assets" \
    --extra-packages "$extra" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"

bc=$out/generated-sources/buildconfig/${pkg//.//}
mkdir -p "$bc"
cat > "$bc/BuildConfig.java" <<EOF
package $pkg;

public final class BuildConfig {
    public static final boolean DEBUG = $debug;
    public static final String APPLICATION_ID = "$pkg";
    public static final String ACADEMIAPICKS_API_PATH = "https://ac-api.service.example";
}
EOF

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$out/assets
android_custom_package=$pkg
EOF
