#!/usr/bin/env python3
"""Finds the first-commit files that do not compile yet and writes them to pom.xml's exclude list.

Compiles every source with javac, drops each file that has an error, and repeats until what is
left compiles. Usage: .ci/excludes.py [--dry] [--out DIR] [--drop-broken (deletes them: a copy only) | --keep-broken (lists them too)]. Needs `mvn generate-sources` once (the unpacked AAR
classes); makes R itself under DIR, and writes the class path to target/cp.txt once.
Files that are not from the first commit and fail are printed as BROKEN and never written.
"""
import os, re, subprocess, sys, tempfile

FIRST = '2e52323701194398593cf3c511531c16d3d4aa05'
os.chdir(subprocess.run(['git', 'rev-parse', '--show-toplevel'], capture_output=True, text=True).stdout.strip())
dry = '--dry' in sys.argv
out = sys.argv[sys.argv.index('--out') + 1] if '--out' in sys.argv else tempfile.mkdtemp(prefix='excl')
if not os.path.exists('target/cp.txt'):
    subprocess.run(['mvn', '-B', '-q', 'dependency:build-classpath', '-Dmdep.outputFile=target/cp.txt',
                    '-Dmdep.includeScope=compile'], check=True)
cp = open('target/cp.txt').read().strip().split(':')
cp = ':'.join([p for p in cp if p.endswith('.jar')] + ['target/aar-classes'])
first = set(subprocess.run(['git', 'ls-tree', '-r', '--name-only', FIRST], capture_output=True, text=True).stdout.split())
r = subprocess.run(['bash', '.ci/aapt.sh', os.path.join(out, 'r')], capture_output=True, text=True)
if r.returncode:
    sys.exit('aapt failed:\n' + r.stdout + r.stderr)
srcs = []
for root in ('src/main/java', 'stubs', os.path.join(out, 'r')):
    for d, _, fs in os.walk(root):
        srcs += [os.path.join(d, f) for f in fs if f.endswith('.java')]
srcs = sorted(srcs)
bad = set()
while True:
    todo = [s for s in srcs if s not in bad]
    with open(os.path.join(out, 'files'), 'w') as f:
        f.write('\n'.join(todo))
    r = subprocess.run(['javac', '-nowarn', '-proc:none', '-encoding', 'UTF-8', '-Xmaxerrs', '1000000',
                        '-XDshould-stop.ifError=FLOW', '-implicit:none', '-d', out, '-cp', cp,
                        '@' + os.path.join(out, 'files')], capture_output=True, text=True)
    errs = set()
    for line in r.stdout.splitlines() + r.stderr.splitlines():
        m = re.match(r'^(\S+\.java):\d+: error:', line)
        if m:
            errs.add(os.path.relpath(m.group(1)))
    if r.returncode == 0:
        break
    if not errs:
        sys.exit('javac failed with no file named:\n' + r.stderr[-3000:])
    bad |= errs
    print(f'{len(todo) - len(errs)} of {len(srcs)} compile this round, {len(bad)} out', file=sys.stderr)
excl = sorted(s for s in bad if s in first)
broken = sorted(s for s in bad if s not in first)
for s in broken:
    print('BROKEN', s)
    if '--drop-broken' in sys.argv:  # only for a throw-away copy of the tree
        os.remove(s)
keep = '--keep-broken' in sys.argv and '--drop-broken' not in sys.argv
print(f'{len(first) - len(excl)} of {len(first)} first-commit files compile; {len(excl)} out')
if not dry:
    pom = open('pom.xml').read()
    def line(s):
        for root in ('src/main/java/', 'stubs/'):
            if s.startswith(root):
                return f'            <exclude>{s[len(root):]}</exclude>\n'
    lines = ''.join(line(s) for s in excl)
    if keep and broken:
        lines += '            <!-- new files written for the gaps, waiting on the same missing classes -->\n'
        lines += ''.join(line(s) for s in broken)
    pom = re.sub(r'(<!-- EXCLUDES[^\n]*\n)(.*?)( *<!-- END EXCLUDES)', lambda m: m.group(1) + lines + m.group(3), pom, flags=re.S)
    open('pom.xml', 'w').write(pom)
