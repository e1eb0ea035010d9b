#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs onto the class paths, renames the
# support-library classes of SmartRefreshLayout to AndroidX, relocates the kotlin-android-extensions
# compiler plugin for the plain compiler, and runs Debian's aapt for every R class and the resource apk.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target; x=$t/aar-x; gen=$t/generated-sources/r
rm -rf $x $gen; mkdir -p $x $gen $t/classes $t/test-classes/com/android/tools
jarjar() { java -cp "$t/tools/jarjar/*" org.pantsbuild.jarjar.Main process "$1" "$2" "$3"; }
cat > $t/srl.rules <<'R'
rule android.support.annotation.** androidx.annotation.@1
rule android.support.design.widget.AppBarLayout** com.google.android.material.appbar.AppBarLayout@1
rule android.support.design.widget.CoordinatorLayout androidx.coordinatorlayout.widget.CoordinatorLayout
rule android.support.v4.app.** androidx.fragment.app.@1
rule android.support.v4.content.** androidx.core.content.@1
rule android.support.v4.view.ViewPager androidx.viewpager.widget.ViewPager
rule android.support.v4.view.** androidx.core.view.@1
rule android.support.v4.widget.** androidx.core.widget.@1
rule android.support.v7.widget.** androidx.recyclerview.widget.@1
R
res=(-S src/main/res); pkgs=()
unpack() { # aar, class folder
  local d=$x/$(basename "$1" .aar); unzip -qo "$1" -d "$d"
  local jar=$d/classes.jar
  case $d in */refresh-*) jarjar $t/srl.rules "$jar" "$d/classes-x.jar"; jar=$d/classes-x.jar ;; esac
  for j in "$jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  if [ -d "$d/res" ]; then
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g'
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"); fi
}
for a in $t/aar/*.aar; do unpack "$a" $t/classes; done
for a in $t/aar-test/*.aar; do unpack "$a" $t/test-classes; done
echo 'rule org.jetbrains.kotlin.com.intellij.** com.intellij.@1' > $t/kae.rules
jarjar $t/kae.rules $t/tools/kotlin-android-extensions.jar $t/tools/kae.jar
target_sdk=$(grep -o 'targetSdkVersion="[0-9]*"' src/main/AndroidManifest.xml | grep -o '[0-9]*')
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --min-sdk-version 21 --target-sdk-version "$target_sdk" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $gen -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.velmezo.huaji
P
