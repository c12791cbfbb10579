#!/bin/bash
# Puts the unpacked AARs' classes on the class path and makes R and target/res.apk with Debian's aapt.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
sources=() packages=common:core
for file in $T/aar/*.aar; do
	aar=${file%.aar}
	[ -d $aar ] || unzip -qo $file -d $aar
	[ -f $aar/classes.jar ] && (cd $T/classes && jar xf ../../$aar/classes.jar)
	[ -d $aar/res ] || continue
	sed -i -e 's/<id name="/<item type="id" name="/g' -e '/<attr name="android:lStar"\/>/d' \
		-e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' $aar/res/values*/*.xml 2>/dev/null || true
	sed -i 's/"@id\//"@+id\//g' $aar/res/layout*/*.xml 2>/dev/null || true
	sources+=(-S $aar/res)
	packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $aar/AndroidManifest.xml | head -1)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${sources[@]}" -A src/main/assets \
	-I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/res.apk --extra-packages $packages
printf 'android_resource_apk=%s\nandroid_custom_package=app.textimage\n' "$PWD/$T/res.apk" > $T/test-classes/com/android/tools/test_config.properties
