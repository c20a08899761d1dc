#!/usr/bin/env bash
# Resource/AAR step of the Maven build (run by exec-maven-plugin in generate-sources, after
# dependency:copy-dependencies has put every AAR into target/aar-files).
#   1. unpack each AAR to target/aar/<name>; put its classes.jar (+ libs/*.jar) into target/classes
#   2. make AAR res palatable to aapt v1 (<id name=".."/> -> <item type="id" name=".."/>)
#   3. aapt: app res (+ public.xml) + Capacitor res + AAR res, linked against the API 34
#      framework from Robolectric's android-all 14 jar -> target/resources.ap_ (with assets),
#      R.java for every library package -> target/generated-sources/aapt
#   4. check the hand-written app R.java against aapt's ids, then drop aapt's app R.java
set -euo pipefail
BASEDIR=$1            # ${project.basedir}
FRAMEWORK=$2          # dir (or apk) with the API 34 framework resources.arsc + AndroidManifest.xml
OUTCLASSES=$3         # ${project.build.outputDirectory}
T=$BASEDIR/target
CAP=$BASEDIR/node_modules/@capacitor/android/capacitor/src/main
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
if ! command -v aapt >/dev/null; then   # Debian's aapt (amd64 and arm64); a new machine lacks it
  [ "$(id -u)" = 0 ] || { echo "aapt missing: apt-get install -y aapt" >&2; exit 1; }
  { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt; } >&2
fi
[ -d "$CAP" ] || { echo "missing $CAP (npm ci did not run?)" >&2; exit 1; }

rm -rf "$T/aar" "$T/generated-sources/aapt" "$T/merged-assets" "$T/aapt-app-r"
mkdir -p "$T/aar" "$T/generated-sources/aapt" "$T/merged-assets" "$T/aapt-app-r" "$OUTCLASSES"

# one python process unpacks every AAR and merges its classes.jar + libs/*.jar into target/classes
python3 - "$T" "$OUTCLASSES" <<'PY'
import glob, os, sys, zipfile
t, out = sys.argv[1:3]
for aar in sorted(glob.glob(f'{t}/aar-files/*.aar')):
    d = f'{t}/aar/' + os.path.basename(aar)[:-len('.aar')]
    zipfile.ZipFile(aar).extractall(d)
    for jar in [f'{d}/classes.jar'] + sorted(glob.glob(f'{d}/libs/*.jar')):
        if os.path.exists(jar):
            zipfile.ZipFile(jar).extractall(out)
PY
RES_ARGS=(-S "$BASEDIR/src/main/res" -S "$CAP/res")   # first -S wins on duplicates: app, then Capacitor
PKGS=(com.getcapacitor.android)                       # Capacitor's namespace (its manifest has no package)
for d in "$T"/aar/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 does not know aapt2's <id name=".."/> shorthand
    find "$d/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    RES_ARGS+=(-S "$d/res")
  fi
  # a library needs an R class when its R.txt lists symbols
  if [ -s "$d/R.txt" ]; then PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
rm -f "$OUTCLASSES/META-INF/MANIFEST.MF"

# assets: Capacitor's (native-bridge.js) + the app's; they go INTO the resource apk (-A)
cp -r "$CAP/assets/." "$T/merged-assets/"
[ -d "$BASEDIR/src/main/assets" ] && cp -r "$BASEDIR/src/main/assets/." "$T/merged-assets/"

if ! aapt package -f -m --auto-add-overlay \
     -M "$MANIFEST" "${RES_ARGS[@]}" -A "$T/merged-assets" \
     -I "$FRAMEWORK" \
     -J "$T/aapt-app-r" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
     -F "$T/resources.ap_" > "$T/aapt.log" 2>&1; then
  grep -v '^ResourceType W' "$T/aapt.log" >&2; echo "aapt failed" >&2; exit 1
fi
grep -v '^ResourceType W' "$T/aapt.log" || true

# library R classes -> compiled; the app package's R stays hand-written
APP_DIR=${APP_PKG//.//}
mv "$T/aapt-app-r"/* "$T/generated-sources/aapt/"
mkdir -p "$T/aapt-app-r/$APP_DIR"
mv "$T/generated-sources/aapt/$APP_DIR/R.java" "$T/aapt-app-r/$APP_DIR/R.java"

# every id in a hand-written R.java that the app ships must be aapt's (unshipped ones are left as they are)
python3 - "$T/aapt-app-r/$APP_DIR/R.java" $(find "$BASEDIR/src/main/java" -name R.java) <<'PY'
import re, sys
def ids(path):
    out, cls = {}, None
    for line in open(path):
        m = re.search(r'class (\w+)', line)
        if m: cls = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+)', line)
        if m and cls: out[(cls, m.group(1))] = int(m.group(2), 16)
    return out
gen, bad, n = ids(sys.argv[1]), [], 0
for hand in sys.argv[2:]:
    for (c, name), v in ids(hand).items():
        if (c, name) not in gen: continue
        n += 1
        if gen[(c, name)] != v:
            bad.append(f'{hand}: R.{c}.{name} = 0x{v:08x}, aapt gave 0x{gen[(c, name)]:08x}')
if bad: sys.exit('hand-written R ids differ from aapt (pin them in res/values/public.xml):\n  ' + '\n  '.join(bad))
print(f'hand-written R: {n} ids match aapt')
PY
echo "resources.ap_ built; R for ${#PKGS[@]} library packages"
