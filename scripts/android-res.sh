#!/usr/bin/env bash
# Android resource/AAR step of the Maven build (exec-maven-plugin, phase generate-sources).
#
# Input : target/aars/*.aar          (maven-dependency-plugin copy-dependencies, includeTypes=aar)
#         src/main/AndroidManifest.xml, src/main/res, src/main/assets (optional)
# Output: target/aar/<aar>/          unpacked AAR (classes.jar, R.txt, AndroidManifest.xml, res/)
#         target/classes/            every AAR's classes.jar (+ libs/*.jar) unzipped: so they are on the
#                                    compile class path and the test class path.  (Test-only AARs too:
#                                    in target/test-classes surefire would run androidx.test's *Test classes.)
#         target/aar-res/<aar>/      the AAR's res/ rewritten so that aapt 1 (Debian aapt 10) accepts it
#         target/app-resources.apk   resources.arsc + binary AndroidManifest.xml + res/ (+ assets/):
#                                    the "resource APK" Robolectric loads in binary resource mode
#         target/R.txt               merged symbol table (aapt --output-text-symbols)
#         target/AndroidManifest.xml src/main/AndroidManifest.xml minus what aapt 1 (API 29) rejects
#         target/generated-sources/aapt/<pkg>/R.java
#                                    R class for every library package that has resources: the symbols
#                                    of that AAR's R.txt with the values of target/R.txt. Packages whose
#                                    R.java is hand-kept in src/main/java are skipped and *checked*.
#         target/test-classes/com/android/tools/test_config.properties   (read by Robolectric)
set -euo pipefail

BASEDIR=${BASEDIR:-$(cd "$(dirname "$0")/.." && pwd)}
TARGET=${TARGET:-$BASEDIR/target}
APP_PACKAGE=${APP_PACKAGE:?APP_PACKAGE not set}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MAIN=$BASEDIR/src/main
log() { echo "[android-res] $*"; }

# --- tools -------------------------------------------------------------------------------------
if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$FRAMEWORK_RES" ] || ! command -v unzip >/dev/null 2>&1; then
  log "aapt / framework-res.apk / unzip missing: running scripts/install-tools.sh"
  bash "$BASEDIR/scripts/install-tools.sh"
fi

# --- 1. unpack AARs, classes into target/classes -----------------------------------------------
mkdir -p "$TARGET/aar" "$TARGET/classes"
shopt -s nullglob
for f in "$TARGET"/aars/*.aar; do
  n=$(basename "$f" .aar); d="$TARGET/aar/$n"
  if [ ! -f "$d/.stamp" ] || [ "$f" -nt "$d/.stamp" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    rm -rf "$d/jni" "$d/lint.jar"   # Android (bionic) .so files and lint checks: of no use on the JVM
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$TARGET/classes" && unzip -qo "$j"); fi
    done
    touch "$d/.stamp"
  fi
done
rm -f "$TARGET/classes/META-INF/MANIFEST.MF"
log "$(ls "$TARGET"/aars/*.aar | wc -l) AARs, classes in $TARGET/classes"

# --- 2. AAR res rewritten for aapt 1 ------------------------------------------------------------
# aapt 1 knows neither the <id name=".."/> shorthand nor framework attributes newer than its
# framework-res.apk (API 29), e.g. <attr name="android:lStar"/> (API 31) in core's ColorStateListItem.
FW_ATTRS=$TARGET/framework-attrs.txt
if [ ! -s "$FW_ATTRS" ]; then
  aapt dump resources "$FRAMEWORK_RES" | sed -n 's/.*spec resource 0x0101[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$FW_ATTRS"
fi
RES_ARGS=(-S "$MAIN/res")
for d in "$TARGET"/aar/*/; do
  n=$(basename "$d"); [ -d "$d/res" ] || continue
  out="$TARGET/aar-res/$n"; stamp="$TARGET/aar-res/.$n.stamp"
  if [ ! -f "$stamp" ] || [ "$d/.stamp" -nt "$stamp" ]; then
    rm -rf "$out"; mkdir -p "$out"; cp -r "$d/res/." "$out/"; : > "$TARGET/aar-res/.$n.dropped"
    for x in "$out"/values*/*.xml; do
      awk -v FW="$FW_ATTRS" -v F="$n/${x#$out/}" '
        BEGIN { while ((getline a < FW) > 0) fw[a] = 1 }
        {
          line = $0
          # <id name="x"/>  ->  <item name="x" type="id"/>
          while (match(line, /<id name="[^"]*"[ ]*\/>/)) {
            s = substr(line, RSTART, RLENGTH); sub(/<id /, "<item type=\"id\" ", s)
            line = substr(line, 1, RSTART - 1) s substr(line, RSTART + RLENGTH)
          }
          # framework attributes that API 29 does not have: drop the line
          if (match(line, /<(attr|item) name="android:[A-Za-z0-9_]+"/)) {
            nm = substr(line, RSTART, RLENGTH); sub(/.*android:/, "", nm); sub(/"$/, "", nm)
            if (!(nm in fw) && (line ~ /\/>[ \t]*$/ || line ~ /<\/item>[ \t]*$/)) {
              print F ": " line > "/dev/stderr"; next
            }
          }
          print line
        }' "$x" > "$x.tmp" 2>>"$TARGET/aar-res/.$n.dropped" && mv "$x.tmp" "$x"
    done
    touch "$stamp"
  fi
  RES_ARGS+=(-S "$out")
done
DROPPED=$TARGET/aar-res-dropped.txt; cat "$TARGET"/aar-res/.*.dropped > "$DROPPED" 2>/dev/null || true
[ -s "$DROPPED" ] && log "$(wc -l < "$DROPPED") AAR res lines dropped for aapt (framework attributes newer than API 29): see $DROPPED"

# --- 3a. the manifest aapt 1 sees: attributes newer than API 29 dropped -----------------------------
# e.g. android:enableOnBackInvokedCallback (33) -> "No resource identifier found for attribute ...";
# foregroundServiceType="microphone" (flag of API 30) -> "String types not allowed": keep API-29 flags.
MANIFEST=$TARGET/AndroidManifest.xml
awk -v FW="$FW_ATTRS" '
  BEGIN { while ((getline a < FW) > 0) fw[a] = 1
          n = split("dataSync mediaPlayback phoneCall location connectedDevice mediaProjection", f29, " ")
          for (i = 1; i <= n; i++) ok[f29[i]] = 1 }
  {
    line = $0; out = ""
    while (match(line, /android:[A-Za-z0-9_]+="[^"]*"/)) {
      attr = substr(line, RSTART, RLENGTH); pre = substr(line, 1, RSTART - 1); line = substr(line, RSTART + RLENGTH)
      name = attr; sub(/^android:/, "", name); sub(/=.*/, "", name)
      if (!(name in fw)) { print "manifest: dropped " attr > "/dev/stderr"; out = out pre; continue }
      if (name == "foregroundServiceType") {
        val = attr; sub(/^[^"]*"/, "", val); sub(/"$/, "", val)
        m = split(val, fl, "|"); keep = ""
        for (i = 1; i <= m; i++) if (fl[i] in ok) keep = keep (keep == "" ? "" : "|") fl[i]
        if (keep != val) print "manifest: foregroundServiceType=\"" val "\" -> \"" keep "\"" > "/dev/stderr"
        if (keep == "") { out = out pre; continue }
        attr = "android:foregroundServiceType=\"" keep "\""
      }
      out = out pre attr
    }
    print out line
  }' "$MAIN/AndroidManifest.xml" > "$MANIFEST" 2> "$TARGET/manifest-dropped.txt"
[ -s "$TARGET/manifest-dropped.txt" ] && sed 's/^/[android-res] /' "$TARGET/manifest-dropped.txt"

# --- 3. aapt: resource apk + merged R.txt ------------------------------------------------------
ASSET_ARGS=(); [ -d "$MAIN/assets" ] && ASSET_ARGS=(-A "$MAIN/assets")
JTMP=$TARGET/aapt-r-unused; rm -rf "$JTMP"; mkdir -p "$JTMP"
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK_RES" -F "$TARGET/app-resources.apk" \
  -J "$JTMP" --output-text-symbols "$TARGET"
rm -rf "$JTMP"   # aapt's own R.java for $APP_PACKAGE: unused, the app's R.java is hand-kept
log "wrote $TARGET/app-resources.apk ($(wc -l < "$TARGET/R.txt") symbols, $(( ${#RES_ARGS[@]} / 2 )) res dirs)"

# --- 4. hand-kept R classes must agree with the resource table ---------------------------------
for r in $(find "$BASEDIR/src/main/java" -name R.java 2>/dev/null); do
  awk -v RT="$TARGET/R.txt" -v F="${r#$BASEDIR/}" '
    BEGIN { while ((getline l < RT) > 0) { split(l, p, " "); if (p[1] == "int") v[p[2] " " p[3]] = p[4] } }
    /static final class [A-Za-z_]+/ { match($0, /class [A-Za-z_]+/); t = substr($0, RSTART + 6, RLENGTH - 6) }
    /static (final )?int [A-Za-z0-9_]+[ ]*=[ ]*0x[0-9a-fA-F]+/ {
      match($0, /int [A-Za-z0-9_]+/); nm = substr($0, RSTART + 4, RLENGTH - 4)
      match($0, /0x[0-9a-fA-F]+/); val = tolower(substr($0, RSTART, RLENGTH)); k = t " " nm
      if (!(k in v)) { print F ": " k " is not in the resource table"; bad = 1 }
      else if (tolower(v[k]) != val) { print F ": " k " = " val " but the resource table has " v[k]; bad = 1 }
      n++
    }
    END { if (bad) exit 1; print "[android-res] " F ": " n " ids agree with the resource table" }' "$r"
done

# --- 5. library R classes ----------------------------------------------------------------------
GEN=$TARGET/generated-sources/aapt; rm -rf "$GEN"; mkdir -p "$GEN"
declare -A PKG_RTXT=()
for d in "$TARGET"/aar/*/; do
  [ -s "$d/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKG_RTXT[$pkg]="${PKG_RTXT[$pkg]:-} $d/R.txt"
done
MISSING=$TARGET/R-missing.txt; : > "$MISSING"
for pkg in "${!PKG_RTXT[@]}"; do
  [ "$pkg" = "$APP_PACKAGE" ] && continue
  dir=$(echo "$pkg" | tr . /)
  [ -f "$BASEDIR/src/main/java/$dir/R.java" ] && continue   # hand-kept (checked above)
  mkdir -p "$GEN/$dir"
  # shellcheck disable=SC2086
  cat ${PKG_RTXT[$pkg]} | sort -u -k2,2 -k3,3 | awk -v RT="$TARGET/R.txt" -v PKG="$pkg" -v MISS="$MISSING" '
    BEGIN {
      while ((getline l < RT) > 0) {
        split(l, p, " "); k = p[2] " " p[3]
        if (p[1] == "int") v[k] = p[4]
        else { s = l; sub(/^[^{]*/, "", s); v[k] = s }       # int[] styleable X { ... }
      }
    }
    {
      kind = $1; t = $2; nm = $3; k = t " " nm
      if (k in v) val = v[k]
      else if (t == "styleable" && kind == "int" && nm ~ /_android_/) {
        alias = nm; sub(/_android_/, "_", alias)           # e.g. ColorStateListItem_android_lStar
        if (("styleable " alias) in v) val = v["styleable " alias]; else val = "0"
        print PKG ": " k " -> " val " (aliased to " alias ")" >> MISS
      } else { val = (kind == "int[]") ? "{ }" : "0"; print PKG ": " k " -> " val >> MISS }
      if (!(t in seen)) { seen[t] = 1; types[++nt] = t }
      decl[t] = decl[t] "        public static " (kind == "int[]" ? "final int[] " : "final int ") nm " = " val ";\n"
    }
    END {
      printf "/* Generated by scripts/android-res.sh from the AAR R.txt and target/R.txt. */\npackage %s;\n\npublic final class R {\n    private R() {}\n", PKG
      for (i = 1; i <= nt; i++) printf "    public static final class %s {\n        private %s() {}\n%s    }\n", types[i], types[i], decl[types[i]]
      print "}"
    }' > "$GEN/$dir/R.java"
done
log "generated $(find "$GEN" -name R.java | wc -l) library R classes in $GEN"
if [ -s "$MISSING" ]; then sort -u -o "$MISSING" "$MISSING"; log "$(wc -l < "$MISSING") AAR R.txt symbols not in the resource table (given 0 or aliased): see $MISSING"; fi

# --- 6. Robolectric's test_config.properties ---------------------------------------------------
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$TARGET/app-resources.apk
android_merged_manifest=$MANIFEST
android_custom_package=$APP_PACKAGE
EOF
