#!/bin/sh
# Run by Maven (generate-sources): unpacks each AAR in target/aar, puts its classes in
# target/classes, then compiles all resources with Debian's aapt into R.java and target/resources.ap_.
# $1 is the framework-res.apk to link against.
set -e
cd target
mkdir -p classes generated-sources/r
res=""
pkgs=""
for aar in aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf ../"$(basename "$aar")")
    [ -f "$dir/classes.jar" ] && (cd classes && jar xf ../"$dir/classes.jar")
    if [ -d "$dir/res" ]; then
        # aapt v1 does not read <id name="x"/> in values files.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
        res="$res -S $dir/res"
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        pkgs="$pkgs${pkgs:+:}$pkg"
    fi
done
rm -rf classes/META-INF
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I "$1" -J generated-sources/r -F resources.ap_ --extra-packages "$pkgs"
