#!/bin/bash
# Builds the sample release, a stand-in for a real release of profiles and rules, in OUTDIR:
# the annotation and genome rules, and PROFILES/NAME.chk for each family of made-up sequences in
# profiles/NAME.fasta (a PSI-BLAST PSSM of its first sequence against the family).
# The map and matrix stages of the search command add KEGG_MAPS and METADATA themselves.
# Usage: bash stubs/release/make_release.sh OUTDIR
set -e
out=$1
here=$(cd "$(dirname "$0")" && pwd)
tmp=$(mktemp -d)
mkdir -p "$out/PROFILES"
cp "$here/annotation_rules.xml" "$here/genome_rules.xml" "$out/"
for family in "$here"/profiles/*.fasta; do
  name=$(basename "$family" .fasta)
  makeblastdb -in "$family" -dbtype prot -out "$tmp/$name" > /dev/null
  head -n 2 "$family" > "$tmp/$name.seed"
  psiblast -query "$tmp/$name.seed" -db "$tmp/$name" -num_iterations 2 -parse_deflines \
    -out_pssm "$out/PROFILES/$name.chk" -save_pssm_after_last_round > /dev/null 2>&1
done
rm -rf "$tmp"
