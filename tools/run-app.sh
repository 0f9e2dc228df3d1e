#!/usr/bin/env bash
# Start the app for a person to look at: the launcher activity runs under Robolectric (no emulator, no device),
# against the cloud stand-in; each step's screen is written as a text dump of the views (and a PNG on x86_64).
#   tools/run-app.sh type:username_text_field=demo type:password_text_field=demo1234 click:submit_button
# Steps: type:ID=text  click:ID  click:"Visible_text"  tap:X,Y  swipe:X1,Y1,X2,Y2 (pixels)  back  wait:MS  allow  deny (a permission prompt)     Output: target/app/NN-step.{txt,png}
# Leading flavor:NAME (a BuildConfig.FLAVOR, e.g. secomMerge) and apptype:TYPE (e.g. _GX) start it as that build would be.
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/app
mode=LEGACY; [ "$(uname -m)" = x86_64 ] && mode=NATIVE
APP_STEPS="$*" APP_OUT="$PWD/target/app" mvn -B -q -Prun-app test -Drobolectric.graphicsMode=$mode
ls -1 target/app
