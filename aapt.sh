#!/bin/sh
# Run by Maven in generate-sources. androidx ships AARs, which Maven cannot put on a class path:
# this fetches the app's runtime AARs (the graph resolved by hand, no transitives) into target/aar,
# unpacks them onto the class path, packages the app's manifest, res and assets with aapt into
# target/app.ap_ for Robolectric, and compiles the libraries' R classes.
set -e
T=$PWD/target
AARS="\
androidx.activity:activity:1.9.3 androidx.activity:activity-compose:1.9.3 \
androidx.activity:activity-ktx:1.9.3 androidx.annotation:annotation-experimental:1.4.1 \
androidx.arch.core:core-runtime:2.2.0 androidx.autofill:autofill:1.0.0 \
androidx.compose.animation:animation-android:1.7.0 \
androidx.compose.animation:animation-core-android:1.7.0 \
androidx.compose.foundation:foundation-android:1.7.0 \
androidx.compose.foundation:foundation-layout-android:1.7.0 \
androidx.compose.material:material-icons-core-android:1.6.0 \
androidx.compose.material:material-ripple-android:1.7.0 \
androidx.compose.material3:material3-android:1.3.1 \
androidx.compose.runtime:runtime-android:1.7.0 \
androidx.compose.runtime:runtime-saveable-android:1.7.0 androidx.compose.ui:ui-android:1.7.0 \
androidx.compose.ui:ui-geometry-android:1.7.0 androidx.compose.ui:ui-graphics-android:1.7.0 \
androidx.compose.ui:ui-text-android:1.7.0 androidx.compose.ui:ui-unit-android:1.7.0 \
androidx.compose.ui:ui-util-android:1.7.0 androidx.core:core:1.13.1 \
androidx.core:core-ktx:1.13.1 androidx.customview:customview-poolingcontainer:1.0.0 \
androidx.emoji2:emoji2:1.3.0 androidx.graphics:graphics-path:1.0.1 \
androidx.interpolator:interpolator:1.0.0 androidx.lifecycle:lifecycle-livedata-core:2.8.7 \
androidx.lifecycle:lifecycle-process:2.8.7 androidx.lifecycle:lifecycle-runtime-android:2.8.7 \
androidx.lifecycle:lifecycle-runtime-compose-android:2.8.7 \
androidx.lifecycle:lifecycle-runtime-ktx-android:2.8.7 \
androidx.lifecycle:lifecycle-viewmodel-android:2.8.7 \
androidx.lifecycle:lifecycle-viewmodel-ktx:2.8.7 \
androidx.lifecycle:lifecycle-viewmodel-savedstate:2.8.7 \
androidx.profileinstaller:profileinstaller:1.3.1 androidx.savedstate:savedstate:1.2.1 \
androidx.savedstate:savedstate-ktx:1.2.1 androidx.startup:startup-runtime:1.1.1 \
androidx.tracing:tracing:1.0.0 androidx.versionedparcelable:versionedparcelable:1.1.1 \
androidx.test:monitor:1.8.0 androidx.test.espresso:espresso-idling-resource:3.7.0"
mkdir -p "$T/aar"
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>aar</groupId><artifactId>aar</artifactId><version>1</version><dependencies>'
  for c in $AARS; do
    g=${c%%:*} v=${c##*:} a=${c#*:}
    echo "<dependency><groupId>$g</groupId><artifactId>${a%:*}</artifactId><version>$v</version><type>aar</type>"
    echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
  done
  echo '</dependencies></project>'
} > "$T/aar/pom.xml"
mvn -q -B -f "$T/aar/pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory="$T/aar"
rm -rf "$T/aars" "$T/gen"
mkdir -p "$T/classes/com/android/tools" "$T/gen" "$T/aars"
res= pkgs=
for aar in "$T"/aar/*.aar; do
  d=$T/aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$T/classes"
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  if [ -d "$d/res" ]; then
    # aapt 1 reads no <id> tags, and its API 29 framework has no android:lStar.
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's/android:lStar/lStar/g' {} +
    res="$res -S $d/res"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/gen" -F "$T/app.ap_" --extra-packages "${pkgs#:}"
# The app's own R.java is in src/main/java: it pins the ids that res/values/public.xml gives.
rm "$T/gen/com/example/R.java"
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.example\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/app.ap_" > "$T/classes/com/android/tools/test_config.properties"
