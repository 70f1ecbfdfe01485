#!/usr/bin/env python3
"""Regenerates the flat dependency list in pom.xml from the direct dependencies below.

Plain Maven cannot resolve the AndroidX graph (AAR dependencies named without a type, strict
version ranges that conflict), so this walks the POMs itself and lists every artifact of the graph
at its highest version (as Gradle picks it), typed jar or aar by its POM's packaging, each with
its own transitive dependencies excluded. Kotlin-multiplatform roots that stand beside their
-android/-jvm artifact are left out. Run from the project root: python3 scripts/deps.py
"""
import os, re, urllib.request
import xml.etree.ElementTree as ET

MAIN = """
org.jetbrains.kotlin:kotlin-stdlib:2.2.21
androidx.compose.runtime:runtime-android:1.7.6
androidx.compose.ui:ui-android:1.7.6
androidx.compose.foundation:foundation-android:1.7.6
androidx.compose.animation:animation-android:1.7.6
androidx.compose.material:material-icons-core-android:1.7.6
androidx.compose.material:material-icons-extended-android:1.7.6
androidx.compose.material3:material3-android:1.3.1
androidx.activity:activity-compose:1.9.3
androidx.fragment:fragment:1.8.5
androidx.lifecycle:lifecycle-viewmodel-compose-android:2.8.7
androidx.navigation:navigation-compose:2.8.5
androidx.work:work-runtime:2.11.2
androidx.core:core-ktx:1.13.1
io.coil-kt:coil:2.7.0
io.coil-kt:coil-compose:2.7.0
com.squareup.okhttp3:okhttp:4.12.0
org.jetbrains.kotlinx:kotlinx-serialization-json-jvm:1.7.3
org.jetbrains.kotlinx:kotlinx-coroutines-android:1.9.0
""".split()

TEST = """
junit:junit:4.13.2
org.robolectric:robolectric:4.18.1
androidx.work:work-testing:2.11.2
androidx.compose.ui:ui-test-junit4-android:1.7.6
com.squareup.okhttp3:mockwebserver:4.12.0
""".split()

# Groups whose artifacts Gradle keeps at one version (module-metadata constraints, not in POMs).
ALIGNED = re.compile(r"androidx\.(lifecycle|compose\..*|navigation|activity|savedstate)$")
# Versions pinned on purpose (DEVELOPERS.md: other versions lack Arm's native libraries).
PINNED = {("org.robolectric", "nativeruntime-dist-compat"): "1.0.19"}

REPOS = ["https://repo.maven.apache.org/maven2", "https://maven.google.com"]
CACHE = os.path.expanduser("~/.cache/karlheinz-poms")
NS = "{http://maven.apache.org/POM/4.0.0}"


def fetch(g, a, v):
    rel = f"{g.replace('.', '/')}/{a}/{v}/{a}-{v}.pom"
    path = os.path.join(CACHE, rel)
    if not os.path.exists(path):
        for repo in REPOS:
            try:
                data = urllib.request.urlopen(f"{repo}/{rel}", timeout=60).read()
                break
            except Exception:
                continue
        else:
            return None
        os.makedirs(os.path.dirname(path), exist_ok=True)
        open(path, "wb").write(data)
    return ET.parse(path).getroot()


def text(el, name):
    c = el.find(NS + name)
    return c.text.strip() if c is not None and c.text else None


def model(g, a, v):
    """(packaging, properties, managed versions, dependencies) with the parent chain applied."""
    root = fetch(g, a, v)
    if root is None:  # a version no repository holds: a higher one wins anyway
        return "missing", {}, {}, []
    props, managed, parent = {}, {}, root.find(NS + "parent")
    if parent is not None:
        _, props, managed, _ = model(text(parent, "groupId"), text(parent, "artifactId"), text(parent, "version"))
        props, managed = dict(props), dict(managed)
    props.update({"project.version": v, "project.groupId": g, "pom.version": v})
    for p in root.findall(f"{NS}properties/*"):
        props[p.tag[len(NS):]] = (p.text or "").strip()
    sub = lambda s: re.sub(r"\$\{([^}]+)\}", lambda m: sub(props.get(m.group(1), "")), s) if s else s
    for d in root.findall(f"{NS}dependencyManagement/{NS}dependencies/{NS}dependency"):
        key = (sub(text(d, "groupId")), sub(text(d, "artifactId")))
        if text(d, "scope") == "import":
            managed.update(model(*key, sub(text(d, "version")))[2])
        else:
            managed[key] = sub(text(d, "version"))
    deps = []
    for d in root.findall(f"{NS}dependencies/{NS}dependency"):
        if text(d, "optional") == "true" or text(d, "scope") in ("test", "provided", "system", "import"):
            continue
        dg, da = sub(text(d, "groupId")), sub(text(d, "artifactId"))
        dv = sub(text(d, "version")) or managed.get((dg, da))
        if dv is None:
            print(f"no version for {dg}:{da} in {g}:{a}:{v}")
            continue
        deps.append((dg, da, re.sub(r"^[\[(]([^,\])]*).*$", r"\1", dv)))
    return text(root, "packaging") or "jar", props, managed, deps


def vkey(v):
    return [(1, int(p), "") if p.isdigit() else (0, 0, p) for p in re.split(r"[.\-]", v)]


def flat(direct):
    seen, versions, queue = set(), {}, [tuple(c.split(":")) for c in direct]
    while queue:
        gav = queue.pop()
        if gav in seen:
            continue
        seen.add(gav)
        packaging, _, _, deps = model(*gav)
        if packaging != "missing":
            versions.setdefault(gav[:2], set()).add(gav[2])
        queue += deps
    picked = {ga: max(vs, key=vkey) for ga, vs in versions.items()}
    top = {}
    for (g, a), v in picked.items():
        if ALIGNED.match(g):
            top[g] = max(top.get(g, v), v, key=vkey)
    for (g, a), v in picked.items():
        if g in top and v != top[g] and model(g, a, top[g])[0] != "missing":
            picked[(g, a)] = top[g]
    picked.update({ga: v for ga, v in PINNED.items() if ga in picked})
    result = []
    for (g, a), v in sorted(picked.items()):
        if (g, a + "-android") in picked or (g, a + "-jvm") in picked:
            continue
        packaging = model(g, a, v)[0]
        if packaging != "pom":
            result.append((g, a, v, "aar" if packaging == "aar" else "jar"))
    return result


def xml(entries, scope):
    return "".join(
        f"\n    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        + (f"<type>{t}</type>" if t != "jar" else "") + (f"<scope>{scope}</scope>" if scope else "")
        + "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
        for g, a, v, t in entries)


main = flat(MAIN)
names = {(g, a) for g, a, _, _ in main}
test = [e for e in flat(MAIN + TEST) if (e[0], e[1]) not in names]
pom = open("pom.xml").read()
block = "<!-- deps:begin -->" + xml(main, None) + xml(test, "test") + "\n    <!-- deps:end -->"
open("pom.xml", "w").write(re.sub(r"<!-- deps:begin -->.*<!-- deps:end -->", lambda _: block, pom, flags=re.S))
print(f"{len(main)} main, {len(test)} test dependencies")
