#!/usr/bin/env bash
# Run by the pom before compiling: puts the classes of the AARs in target/aar in target/classes,
# and has aapt link their resources with the app's into R classes and the file Robolectric loads.
set -e
t=$PWD/target; rm -rf $t/aarx $t/r; mkdir -p $t/classes/com/android/tools $t/r $t/aarx
res=(); pkgs=()
for a in $t/aar/*.aar; do
  d=$t/aarx/$(basename $a .aar); unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes -x 'META-INF/*'
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  [ -d $d/res ] || continue
  # Debian's aapt reads ids only as <item type="id" name="…"/>.
  grep -rl '<id name=' $d/res | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
  res+=(-S $d/res)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $(IFS=:; echo "${pkgs[*]}") -J $t/r -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=org.ralrinex.chat\n' \
  $PWD/src/main/AndroidManifest.xml $t/resources.ap_ > $t/classes/com/android/tools/test_config.properties
