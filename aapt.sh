#!/usr/bin/env bash
# Compila los recursos con el aapt de Debian y desempaqueta los AAR, que Maven no pone en el class path.
# Lo llama Maven (exec-maven-plugin) en generate-sources, tras copiar los AAR a target/aar/{main,test}.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar-x" "$t/gen"
mkdir -p "$t/aar-x" "$t/gen" "$t/classes" "$t/test-classes/com/android/tools" "$t/assets"
res=() pkgs=()
for aar in "$t"/aar/main/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  mkdir -p "$d" && (cd "$d" && jar xf "$aar")
  if [ -d "$d/res" ]; then
    # aapt 10 no conoce <id name="x"/>: <item type="id"> es lo mismo
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$t/classes" && jar xf "$j"); done
done
# AAR que solo usan las pruebas (androidx.test:monitor, que trae Robolectric)
for aar in "$t"/aar/test/*.aar; do
  [ -f "$t/aar/main/$(basename "$aar")" ] && continue
  d=$t/aar-x/$(basename "$aar" .aar)
  mkdir -p "$d" && (cd "$d" && jar xf "$aar")
  (cd "$t/test-classes" && jar xf "$d/classes.jar")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
# Los R de la app y de fragment son los de src/main/java
rm -f "$t/gen/com/telvotor/padres/R.java" "$t/gen/androidx/fragment/R.java"
find "$t/gen" -name '*.java' -print0 | xargs -0 javac -nowarn --release 17 -d "$t/classes"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.telvotor.padres
PROPS
# copy-dependencies no borra los AAR que salen del grafo
rm -rf "$t/aar"
