#!/bin/sh
# Unpacks the AARs, links all resources with Debian's aapt and puts R beside Capacitor's sources in target/r.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
res="-S src/main/res -S $cap/res" packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
  dir=target/aar/$(basename $aar .aar)
  unzip -qo $aar -d $dir
  unzip -qo $dir/classes.jar -d target/classes
  if [ -d $dir/res ]; then
    [ ! -f $dir/res/values/values.xml ] || sed -i 's/<id name=/<item type="id" name=/g; /name="android:lStar"/d' $dir/res/values/values.xml
    res="$res -S $dir/res"
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)
  fi
done
mkdir -p target/r
cp -r $cap/java/. target/r
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  $res -A src/main/assets -A $cap/assets -m -J target/r --custom-package com.getcapacitor.android --extra-packages $packages \
  -F target/app.apk
