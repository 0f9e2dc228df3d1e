#!/usr/bin/env bash
# Android side of the Maven build, run by exec-maven-plugin at generate-sources, after
# maven-dependency-plugin has copied every AAR into target/aars/<scope>/*.aar:
#   0. each AAR is unzipped next to itself, target/aars/<scope>/<name>/
#   1. classes.jar (+ libs/*.jar) of every AAR  -> target/classes (main) or target/test-classes (test)
#   2. aapt: app res + every AAR's res -> R.java for the app and for every library package
#      (target/generated-sources/aapt) and target/android/resources.ap_
#   3. Robolectric's com/android/tools/test_config.properties on the test class path
#   4. JNI libraries from stubs/native/*.c -> target/native/lib*.so (if native/ exists)
# usage: android-prep.sh BASEDIR BUILDDIR APP_PACKAGE JAVA_HOME [EXTRA_R_PACKAGES (a:b:c)]
set -euo pipefail
base=$1 build=$2 pkg=$3 jhome=${4:-} extra_r=${5:-}
aars=$build/aars
manifest=$base/src/main/AndroidManifest.xml
appres=$base/src/main/res
assets=$base/src/main/assets
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
gen=$build/generated-sources/aapt
out=$build/android

command -v aapt >/dev/null && [ -f "$framework" ] ||
  { echo "android-prep: needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2; exit 1; }

# --- 0. unzip the AARs ----------------------------------------------------------------------------
for a in "$aars"/*/*.aar; do
  [ -f "$a" ] || continue
  d=${a%.aar}
  [ -d "$d" ] && [ "$d" -nt "$a" ] && continue
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" -d "$d" && touch "$d"
done

# --- 1. AAR classes onto the class path -------------------------------------------------------
unpack_classes() { # DEST SCOPE...
  local dest=$1; shift; mkdir -p "$dest"
  for scope in "$@"; do
    for d in "$aars/$scope"/*/; do
      [ -d "$d" ] || continue
      for j in "$d"classes.jar "$d"libs/*.jar; do
        if [ -f "$j" ]; then
          unzip -qo "$j" -d "$dest"
        fi
      done
    done
  done
}
unpack_classes "$build/classes" compile runtime
unpack_classes "$build/test-classes" test
rm -rf "$build"/{classes,test-classes}/{META-INF/MANIFEST.MF,META-INF/versions,module-info.class}

# --- 2. resources: app res first (wins), then every AAR's res as overlays ------------------------
resargs=(-S "$appres")
pkgs=()
for d in "$aars"/compile/*/ "$aars"/runtime/*/; do
  [ -d "$d" ] || continue
  [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ] && resargs+=(-S "${d}res")
  if [ -f "$d"AndroidManifest.xml ]; then
    p=$(tr '\n' ' ' < "$d"AndroidManifest.xml | sed -n 's/.*<manifest[^>]*[[:space:]]package="\([^"]*\)".*/\1/p')
    # a library needs its own R only if it has resources (R.txt not empty)
    if [ -n "$p" ] && [ "$p" != "$pkg" ] && [ -s "$d"R.txt ]; then pkgs+=("$p"); fi
  fi
done
# plus any package the app's own code names R under (e.g. a flavour's applicationId)
[ -n "$extra_r" ] && IFS=: read -ra more <<< "$extra_r" && pkgs+=("${more[@]}")
extra=$(printf '%s\n' "${pkgs[@]}" | { grep -vxE "$pkg|" || true; } | sort -u | paste -sd: -)

stamp=$out/resources.ap_
key="$pkg $extra ${resargs[*]}"
if [ -f "$stamp" ] && [ "$(cat "$out/key" 2>/dev/null)" = "$key" ] && [ -z "$(find "$appres" "$manifest" "$aars" "$0" -newer "$stamp" -print -quit 2>/dev/null)" ] \
   && { [ ! -d "$assets" ] || [ -z "$(find "$assets" -newer "$stamp" -print -quit)" ]; }; then
  echo "android-prep: resources up to date"
else
  rm -rf "$gen" && mkdir -p "$gen" "$out"
  assetargs=(); [ -d "$assets" ] && assetargs=(-A "$assets")
  set -x
  aapt package -f -m --auto-add-overlay \
    -M "$manifest" "${resargs[@]}" "${assetargs[@]}" \
    -I "$framework" \
    -J "$gen" --custom-package "$pkg" ${extra:+--extra-packages "$extra"} \
    --output-text-symbols "$out" \
    -F "$stamp.tmp"
  { set +x; } 2>/dev/null
  mv "$stamp.tmp" "$stamp"
  echo "$key" > "$out/key"
  echo "android-prep: R for $pkg${extra:+:$extra}" | tr ':' ' '
fi

# --- 3. Robolectric build-system API properties -------------------------------------------------
cfg=$build/test-classes/com/android/tools/test_config.properties
mkdir -p "$(dirname "$cfg")"
cat > "$cfg" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$stamp
android_custom_package=$pkg
PROPS

# --- 4. JNI libraries for tests ---------------------------------------------------------------
if compgen -G "$base/stubs/native/*.c" >/dev/null; then
  [ -n "$jhome" ] || jhome=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  mkdir -p "$build/native"
  for c in "$base"/stubs/native/*.c; do
    so=$build/native/lib$(basename "${c%.c}").so
    [ "$so" -nt "$c" ] || gcc -shared -fPIC -O2 -I"$jhome/include" -I"$jhome/include/linux" "$c" -o "$so"
  done
fi
