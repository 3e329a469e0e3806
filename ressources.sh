#!/usr/bin/env bash
# Ressources Android de l'appli, lancé par Maven (generate-sources) après la copie des AAR dans
# target/aar : met les classes des AAR dans target/classes, compile leurs res/, celles de
# Capacitor et celles de l'appli avec aapt2 de Debian, les lie en un seul APK de ressources avec
# le manifeste et les assets, génère les R des bibliothèques et dit à Robolectric où tout trouver.
set -euo pipefail
cd "$(dirname "$0")"
capacitor=node_modules/@capacitor/android/capacitor/src/main
cible=$PWD/target
rm -rf "$cible/flat" "$cible/assets" "$cible/generated-sources/r"
mkdir -p "$cible/flat" "$cible/assets" "$cible/classes" "$cible/generated-sources/r" \
  "$cible/test-classes/com/android/tools" "$cible/test-classes/maj"

couches=()
for aar in "$cible"/aar/*.aar; do
  dossier=${aar%.aar}
  rm -rf "$dossier" && mkdir -p "$dossier"
  (cd "$dossier" && jar xf "$aar")
  if [ -f "$dossier/classes.jar" ]; then
    (cd "$cible/classes" && jar xf "$dossier/classes.jar")
  fi
  if [ -d "$dossier/res" ]; then
    # L'API 29 de framework-res n'a pas android:attr/lStar, que nomme androidx.core 1.15.0.
    sed -i '/android:lStar/d' "$dossier/res/values/values.xml" 2>/dev/null || true
    aapt2 compile --dir "$dossier/res" -o "$cible/flat/${dossier##*/}.zip"
    couches+=(-R "$cible/flat/${dossier##*/}.zip")
  fi
done
# Les ressources de l'appli passent en dernier et l'emportent sur celles des bibliothèques.
aapt2 compile --dir "$capacitor/res" -o "$cible/flat/capacitor.zip"
aapt2 compile --dir src/main/res -o "$cible/flat/appli.zip"
couches+=(-R "$cible/flat/capacitor.zip" -R "$cible/flat/appli.zip")
cp -r "$capacitor/assets/." src/main/assets/. "$cible/assets/"

# Les identifiants que nomme src/main/java/app/talneren/mobile/R.java restent les mêmes.
cat > "$cible/ids.txt" <<IDS
app.talneren.mobile:string/app_name = 0x7f11001e
app.talneren.mobile:style/AppTheme = 0x7f12000b
app.talneren.mobile:style/AppTheme.NoActionBar = 0x7f12000c
app.talneren.mobile:style/AppTheme.NoActionBarLaunch = 0x7f12000d
app.talneren.mobile:xml/file_paths = 0x7f140002
IDS
lier() {
  aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
    --auto-add-overlay --stable-ids "$cible/ids.txt" -A "$cible/assets" "${couches[@]}" "$@"
}
lier -o "$cible/ressources.ap_" --java "$cible/generated-sources/r" \
  --custom-package com.getcapacitor.android \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.activity:androidx.savedstate:androidx.lifecycle.viewmodel:androidx.lifecycle.runtime:androidx.coordinatorlayout:androidx.startup
# Les mises à jour que sert le serveur des tests : la suivante de l'appli, et une d'un autre paquet.
lier -o "$cible/test-classes/maj/suivante.apk" --version-code 42 --replace-version
lier -o "$cible/test-classes/maj/autre-paquet.apk" --version-code 42 --replace-version \
  --rename-manifest-package app.autre.paquet

cat > "$cible/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_resource_apk=$cible/ressources.ap_
android_merged_assets=$cible/assets
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=app.talneren.mobile
CONFIG
