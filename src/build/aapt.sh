#!/usr/bin/env bash
# aapt.sh MAIN_DIR AARS_DIR R_DIR RESOURCE_APK FRAMEWORK_RES CLASSES_DIR TEST_AARS_DIR TEST_CLASSES_DIR
# 1) unzip each AARS_DIR/*.aar into AARS_DIR/<name>/ (AndroidManifest.xml, res/, classes.jar, libs/ ...)
# 2) extract its classes.jar (+ libs/*.jar) into CLASSES_DIR; test-scope AARs go to TEST_CLASSES_DIR
# 3) aapt: R.java for the app package and for every AAR package (--extra-packages) + binary resource apk
set -euo pipefail
main=$1 aars=$2 rdir=$3 apk=$4 fw=$5 classes=$6 taars=$7 tclasses=$8
shopt -s nullglob
x() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }
unpack() { # AARS_DIR CLASSES_DIR
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    local d=${aar%.aar}
    if [ ! -f "$d/.done" ] || [ "$aar" -nt "$d/.done" ]; then
      rm -rf "$d"; mkdir -p "$d"
      x "$aar" "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do x "$j" "$2"; done
      rm -f "$2/META-INF/MANIFEST.MF"
      touch "$d/.done"
    fi
  done
}
unpack "$aars" "$classes"
unpack "$taars" "$tclasses"
mkdir -p "$rdir" "$(dirname "$apk")"
args=(package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -I "$fw" -J "$rdir" -F "$apk" -S "$main/res")
pkgs=()
for m in "$aars"/*/AndroidManifest.xml; do
  d=$(dirname "$m")
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)
  [[ -n "$p" && " ${pkgs[*]-} " != *" $p "* ]] && pkgs+=("$p")
done
[ -d "$main/assets" ] && args+=(-A "$main/assets")
((${#pkgs[@]})) && args+=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
echo "aapt ${args[*]}"
exec aapt "${args[@]}"
