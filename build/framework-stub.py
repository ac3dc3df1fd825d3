"""Builds a small "android" resource package declaring the framework symbols that the library and app
resources use and that Debian's framework-res lacks, each with its real id from android-all's android.R.
Arguments: android-all jar, framework-res.apk, output folder, resource folders to scan."""
import os, re, subprocess, sys

jar, framework, out, *roots = sys.argv[1:]
dump = subprocess.run(["aapt", "dump", "resources", framework], capture_output=True, text=True).stdout
have = set(re.findall(r"spec resource 0x[0-9a-f]+ android:([a-z]+/[A-Za-z0-9_.]+)", dump))
used = set()
pattern = re.compile(r'[@?]android:(?:(attr|color|dimen|drawable|style|string|id|integer|bool)/)?([A-Za-z0-9_.]+)'
                     r'|(?:<(?:attr|item) name|<public name)="android:([A-Za-z0-9_]+)"|\sandroid:([A-Za-z0-9_]+)=')
for root in roots:
    for folder, _, files in os.walk(root):
        for f in files:
            if f.endswith(".xml"):
                for t, n, a, b in pattern.findall(open(os.path.join(folder, f), encoding="utf-8").read()):
                    used.add(f"{t or 'attr'}/{n}" if n else f"attr/{a or b}")
missing = sorted(u for u in used - have)
ids = {}
for rtype in sorted({m.split("/")[0] for m in missing}):
    text = subprocess.run(["javap", "-constants", "-cp", jar, f"android.R${rtype}"], capture_output=True, text=True).stdout
    for name, value in re.findall(r"int (\w+) = (-?\d+);", text):
        ids[f"{rtype}/{name}"] = int(value)
values = {"attr": '<attr name="{n}" format="reference|color|dimension|float|integer|boolean|string|enum|flags"/>',
          "color": '<color name="{n}">#ff000000</color>', "dimen": '<dimen name="{n}">0dp</dimen>',
          "style": '<style name="{n}"/>', "string": '<string name="{n}"></string>',
          "integer": '<integer name="{n}">0</integer>', "bool": '<bool name="{n}">false</bool>',
          "id": '<item type="id" name="{n}"/>', "drawable": '<drawable name="{n}">#00000000</drawable>'}
lines = []
for m in missing:
    if m in ids:
        rtype, name = m.split("/")
        lines.append(values[rtype].format(n=name))
        lines.append(f'<public type="{rtype}" name="{name}" id="0x{ids[m] & 0xffffffff:08x}"/>')
os.makedirs(f"{out}/res/values", exist_ok=True)
with open(f"{out}/res/values/public.xml", "w") as f:
    f.write("<resources>\n" + "\n".join(lines) + "\n</resources>\n")
with open(f"{out}/AndroidManifest.xml", "w") as f:
    f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
subprocess.run(["aapt", "package", "-f", "-x", "-M", f"{out}/AndroidManifest.xml", "-S", f"{out}/res",
                "-F", f"{out}.apk"], check=True)
