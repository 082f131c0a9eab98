#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs onto the class path, filters their
# res for aapt v1, runs Debian's aapt (R.java and the resource APK that Robolectric reads) and
# builds the native voice-detector stand-in. Arguments: target dir, framework-res.apk, java.home.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$1 FRAMEWORK=$2 JHOME=$3
mkdir -p "$T/classes" "$T/aar" "$T/native" "$T/assets" "$T/ids/values" "$T/test-classes/com/android/tools"

if [ ! -f "$T/aar/.done" ]; then
  for a in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$a" .aar)"
    mkdir -p "$d" && unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && { unzip -qo "$j" -d "$T/classes" || [ $? = 1 ]; }
    done
    [ -d "$d/res" ] || continue
    # aapt v1 and the API 29 framework-res know nothing of these.
    rm -rf "$d"/res/*-v3[0-9]* "$d"/res/*-v[4-9][0-9]*
    find "$d/res" -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
      s/^.*android:lStar.*\n//mg;
      s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
      s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g; s/<attr\s+format="[^"]*"\s+(name="android:)/<attr $1/g;
      s/<dimen name="([^"]*)">([^<]*%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;
    '
  done
  rm -f "$T"/classes/META-INF/*.SF "$T"/classes/META-INF/*.RSA "$T"/classes/META-INF/*.DSA
  # Inline every @macro/x from its <macro> definition, then drop the definitions.
  res=$(find "$T"/aar/*/res -name '*.xml')
  perl -0ne 'while (/<macro name="([^"]*)">([^<]*)<\/macro>/g) { print "$1\t$2\n" }' $res > "$T/aar/macros.tsv"
  perl -0pi -e '
    BEGIN { local $/ = "\n"; open my $f, "<", "'"$T"'/aar/macros.tsv"; while (<$f>) { chomp; my ($k, $v) = split /\t/; $m{$k} = $v } }
    s/\@macro\/([A-Za-z0-9_.]+)/$m{$1}/g; s/^\s*<macro name=.*\n//mg;
  ' $res
  touch "$T/aar/.done"
fi

# Every @+id declared up front, so aapt v1 resolves ids across libraries.
find src/main/res "$T"/aar/*/res -name '*.xml' -print0 | xargs -0 grep -ho '@+id/[A-Za-z0-9_]*' | sort -u \
  | sed 's|@+id/\(.*\)|  <item type="id" name="\1"/>|' | { echo '<resources>'; cat; echo '</resources>'; } > "$T/ids/values/ids.xml"

libres=()
for r in "$T"/aar/*/res; do libres+=(-S "$r"); done
packages=com.google.android.material:androidx.appcompat:androidx.appcompat.resources:androidx.constraintlayout.widget:com.facebook.react:androidx.compose.material3:androidx.compose.ui:androidx.compose.ui.graphics:androidx.compose.foundation:androidx.transition:androidx.core:androidx.fragment:com.google.android.gms.base:com.google.android.gms.common:androidx.recyclerview:androidx.activity:androidx.savedstate:androidx.lifecycle.viewmodel:androidx.lifecycle.runtime:androidx.coordinatorlayout:androidx.cardview:androidx.viewpager2:androidx.swiperefreshlayout:androidx.startup:androidx.drawerlayout:androidx.customview.poolingcontainer:androidx.autofill:com.facebook.drawee
# framework-res (API 29) has no "microphone" service type: aapt gets the manifest without it.
sed 's/microphone|dataSync/dataSync/' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$T/AndroidManifest.xml" -S src/main/res "${libres[@]}" \
  -S "$T/ids" -I "$FRAMEWORK" -A "$T/assets" -J "$T/src" -F "$T/resources.ap_" --extra-packages "$packages"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=ai.zalnevio.socialagent
PROPS

gcc -shared -fPIC -O2 -I"$JHOME/include" -I"$JHOME/include/linux" stubs/listening_vad/listening_vad.c \
  -lm -o "$T/native/liblistening_vad.so"
