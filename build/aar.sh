#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks the AARs it resolved (lists written by
# dependency:build-classpath), puts their classes into target/classes (test-only ones into
# target/test-aar-classes), and makes R for the app and each library with Debian's aapt.
set -e
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/r
mkdir -p $t/aar $t/r $t/classes $t/test-aar-classes
res=(); pkgs=(); n=0
for aar in $(tr ':' '\n' < $t/aar-test.txt | grep '\.aar$'); do
    n=$((n + 1)); d=$t/aar/$n
    unzip -qo "$aar" -d $d
    out=$t/test-aar-classes
    if grep -qF "$aar" $t/aar-compile.txt; then
        out=$t/classes
        if [ -d $d/res ]; then
            res+=(-S $d/res)
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)")
        fi
    fi
    if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d $out; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $t/r -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/r -name R.java)
