#!/usr/bin/env bash
# Called by Maven at initialize: unpacks the androidx AARs copied to target/aars into target/classes,
# then links the app's and the libraries' resources with Debian's aapt (v1) into target/resources.ap_
# and writes the libraries' R classes into target/generated-sources/r.
set -euo pipefail
target=${1:-target}
out=$target/classes; aars=$target/aars; gen=$target/generated-sources/r
mkdir -p "$out" "$gen"
resargs=()
for f in "$aars"/*.aar; do
  d=$aars/$(basename "$f" .aar)
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  # Keep META-INF/*.kotlin_module: Kotlin needs them to see top-level functions
  [ -f "$d/classes.jar" ] && { unzip -qo "$d/classes.jar" -d "$out"; rm -f "$out/META-INF/MANIFEST.MF"; }
  if [ -d "$d/res" ]; then
    # aapt v1 reads neither <id name="x"/> nor android:lStar (API 31)
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    resargs+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${resargs[@]}" \
  --custom-package androidx.core \
  --extra-packages androidx.activity:androidx.compose.foundation:androidx.compose.material3:androidx.compose.ui:androidx.compose.ui.graphics:androidx.customview.poolingcontainer:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
