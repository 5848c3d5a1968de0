#!/usr/bin/env bash
# Installs what is missing, links the Android resources with aapt, then runs Maven (mvn test by
# default; other arguments go to Maven as they are).
set -euo pipefail
cd "$(dirname "$0")"

command -v aapt >/dev/null || { apt-get update -q && apt-get install -y -q aapt; }
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund

capacitor=node_modules/@capacitor/android/capacitor/src/main
jarof() { IFS=: read -r group name version type <<<"$1"; echo "target/libs/$name-$version.$type"; }
fetch() { [ -f "$(jarof "$1")" ] || mvn -q -B dependency:copy -Dartifact="$1" -DoutputDirectory=target/libs </dev/null; }

# Each library's classes go into one jar; each AAR's res/ is linked with the app's.
rm -rf target/aar target/classes-libs target/assets target/gen && mkdir -p target/libs target/aar target/classes-libs target/gen
fetch org.robolectric:android-all:14-robolectric-10818077:jar
res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
while read -r artifact; do
    fetch "$artifact"
    file=$(jarof "$artifact")
    case $artifact in
    *:aar)
        dir=target/aar/$(basename "$file")
        unzip -qo "$file" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes-libs
        if [ -d "$dir/res" ]; then
            # Debian's aapt rejects <id name="x"/> in values.
            find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            res+=(-S "$dir/res")
            packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        fi ;;
    *) unzip -qo "$file" -d target/classes-libs ;;
    esac
done < android-libs.txt
rm -rf target/classes-libs/META-INF && jar cf target/android-libs.jar -C target/classes-libs .

mkdir -p target/assets && cp -r "$capacitor/assets/." src/main/assets/. target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A target/assets \
    -I "$(jarof org.robolectric:android-all:14-robolectric-10818077:jar)" \
    --extra-packages "$packages" -J target/gen -F target/app.apk
# The app's R.java is the project's own, with the ids that public.xml gives.
rm target/gen/xin/beiying/app/R.java

mvn -B "${@:-test}"
