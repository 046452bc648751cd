#!/usr/bin/env python3
"""Lock the dependency closure of Android (AAR) libraries for a Maven build, the way Gradle would resolve it:
highest version wins, Kotlin-multiplatform root artifacts are replaced by their -android/-jvm variant,
'!pin' lines force a version (Gradle aligns androidx sibling artifacts through .module constraints).
POMs are read from the local Maven repository; missing ones are fetched with `mvn dependency:get`.
Usage: python3 closure.py roots.txt > closure.out
  roots.txt lines:  main G:A:V | test G:A:V | !pin G:A:V     ('#' starts a comment)
Prints two blocks of <dependency> elements: paste the main one into android-libs/pom.xml and the
test one into android-test-libs/pom.xml (between <dependencies> and </dependencies>)."""
import sys, os, re, subprocess, tempfile, xml.etree.ElementTree as ET
from concurrent.futures import ThreadPoolExecutor
REPO = os.path.expanduser('~/.m2/repository')
NS = {'m': 'http://maven.apache.org/POM/4.0.0'}
SKIP = {('org.jetbrains.kotlin', 'kotlin-stdlib-common'), ('org.jetbrains.kotlin', 'kotlin-test-common'),
        ('org.jetbrains.kotlin', 'kotlin-test-annotations-common')}
PINS = {}   # g:a -> forced version (from '!pin g:a:v' lines)

def ppath(g, a, v): return f"{REPO}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.pom"

def fetch_many(coords):
    miss = [c for c in coords if not os.path.exists(ppath(*c))]
    def one(c):
        r = subprocess.run(['mvn', '-B', '-q', 'dependency:get', '-Dtransitive=false',
                            f'-Dartifact={c[0]}:{c[1]}:{c[2]}:pom'], capture_output=True, text=True, cwd=tempfile.gettempdir())
        return c, r.returncode
    with ThreadPoolExecutor(4) as ex:
        for c, rc in ex.map(one, miss):
            if rc: print(f'# WARN cannot fetch pom {c}', file=sys.stderr)

def vkey(v):
    parts = re.split(r'[.\-]', v)
    out = []
    for p in parts:
        if p.isdigit(): out.append((2, int(p), ''))
        else:
            q = {'alpha': -3, 'beta': -2, 'rc': -1}.get(re.sub(r'\d+', '', p.lower()), -4)
            n = re.sub(r'\D', '', p); out.append((q, int(n) if n else 0, p))
    while out and out[-1] == (2, 0, ''): out.pop()
    return out

def cmpv(a, b):
    ka, kb = vkey(a), vkey(b)
    # pad: a release (no qualifier) sorts above pre-release
    n = max(len(ka), len(kb))
    ka += [(2, 0, '')] * (n - len(ka)); kb += [(2, 0, '')] * (n - len(kb))
    return (ka > kb) - (ka < kb)

def spec(v):
    v = v.strip()
    m = re.match(r'^[\[\(]([^,\]\)]*)(,.*)?[\]\)]$', v)
    return m.group(1).strip() if m else v

_cache = {}
def parse(g, a, v):
    k = (g, a, v)
    if k in _cache: return _cache[k]
    p = ppath(g, a, v)
    if not os.path.exists(p): fetch_many([k])
    if not os.path.exists(p):
        _cache[k] = None; return None
    t = ET.parse(p).getroot()
    props = {'project.version': v, 'project.groupId': g, 'pom.version': v, 'version': v}
    mgmt = {}
    par = t.find('m:parent', NS)
    if par is not None:
        pg, pa, pv = (par.find('m:' + x, NS).text for x in ('groupId', 'artifactId', 'version'))
        pp = parse(pg, pa, pv)
        if pp: props.update(pp['props']); mgmt.update(pp['mgmt'])
        props['project.parent.version'] = pv
        props.update({'project.version': v, 'project.groupId': g, 'pom.version': v, 'version': v})
    pr = t.find('m:properties', NS)
    if pr is not None:
        for e in pr: props[e.tag.split('}')[1]] = (e.text or '').strip()
    def interp(s):
        for _ in range(5):
            s2 = re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), s)
            if s2 == s: break
            s = s2
        return s
    for d in t.findall('m:dependencyManagement/m:dependencies/m:dependency', NS):
        gt = lambda x: interp(d.find('m:' + x, NS).text) if d.find('m:' + x, NS) is not None else None
        if gt('version'): mgmt[(gt('groupId'), gt('artifactId'))] = gt('version')
    deps = []
    for d in t.findall('m:dependencies/m:dependency', NS):
        gt = lambda x: interp(d.find('m:' + x, NS).text.strip()) if d.find('m:' + x, NS) is not None else None
        dg, da = gt('groupId'), gt('artifactId')
        dv = gt('version') or mgmt.get((dg, da))
        deps.append(dict(g=dg, a=da, v=dv, scope=gt('scope') or 'compile', type=gt('type') or 'jar',
                         optional=(gt('optional') == 'true'), classifier=gt('classifier')))
    pk = t.find('m:packaging', NS)
    res = dict(packaging=(pk.text.strip() if pk is not None else 'jar'), deps=deps, props=props, mgmt=mgmt)
    _cache[k] = res
    return res

def closure(roots):
    sel = {}
    for g, a, v in roots: sel[(g, a)] = PINS.get(f'{g}:{a}', v)
    changed = True
    while changed:
        changed = False
        reach, stack = set(), [(g, a) for g, a, v in roots]
        while stack:
            ga = stack.pop()
            if ga in reach: continue
            reach.add(ga)
            info = parse(ga[0], ga[1], sel[ga])
            if not info: continue
            for d in info['deps']:
                if d['scope'] not in ('compile', 'runtime') or d['optional'] or not d['v']: continue
                dga = (d['g'], d['a'])
                if dga in SKIP or d['classifier']: continue
                dv = PINS.get(f'{d["g"]}:{d["a"]}', spec(d['v']))
                if dga not in sel or cmpv(dv, sel[dga]) > 0:
                    sel[dga] = dv; changed = True
                stack.append(dga)
    return {ga: sel[ga] for ga in reach}

def kind(g, a, v):
    info = parse(g, a, v)
    if info is None: return 'missing'
    if any(d['g'] == g and d['a'] in (a + '-android', a + '-jvm') for d in info['deps']): return 'kmp-root'
    if info['packaging'] == 'pom': return 'pom'
    return 'aar' if info['packaging'] == 'aar' else 'jar'

def main():
    roots = {'main': [], 'test': []}
    for line in open(sys.argv[1]):
        line = line.split('#')[0].strip()
        if not line: continue
        s, c = line.split()
        if s == '!pin':
            g, a, v = c.split(':'); PINS[f'{g}:{a}'] = v; continue
        roots[s].append(tuple(c.split(':')))
    allsel = closure(roots['main'] + roots['test'])
    mainset = set(closure(roots['main']).keys())
    for scope, keys in (('main', sorted(mainset)), ('test', sorted(set(allsel) - mainset))):
        print(f'    <!-- {scope} closure ({len(keys)} modules, KMP roots skipped) -->')
        for g, a in keys:
            v = allsel[(g, a)]
            k = kind(g, a, v)
            if k in ('kmp-root', 'pom'):
                continue
            t = '<type>aar</type>' if k == 'aar' else ''
            print(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{t}<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>' if k != 'missing' else f'    <!-- MISSING (not served?) {g}:{a}:{v} -->')

if __name__ == '__main__': main()
