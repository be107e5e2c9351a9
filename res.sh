#!/usr/bin/env bash
# Run by the build: unpacks the AARs (classes into target/classes), links the app's, Capacitor's
# and the AARs' resources and assets with Debian's aapt into target/res.apk for Robolectric, and
# writes the R classes of Capacitor and the AARs. app.qualalia.R stays src/main's own.
set -e
t=target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/x $t/r
mkdir -p $t/x/assets $t/r $t/classes
cp -r src/main/assets/. $cap/assets/. $t/x/assets/
res=(-S src/main/res -S $cap/res) pkgs=com.getcapacitor.android
for a in $t/aar/*.aar; do
    d=$t/x/$(basename $a .aar)
    unzip -qo $a -d $d
    unzip -qo $d/classes.jar -d $t/classes -x 'META-INF/*'
    [ -s $d/R.txt ] || continue
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
    [ -d $d/res ] || continue
    # aapt1 takes no <id> tag and its framework lacks android:lStar.
    find $d/res -name '*.xml' -path '*values*' -exec sed -i \
        -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    res+=(-S $d/res)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/x/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/res.apk -J $t/r --extra-packages $pkgs
rm $t/r/app/qualalia/R.java
