#!/usr/bin/env bash
# Makes the test keys and certificates (test.p12, password "password") and the CRL (ca.crl) with keytool.
# Aliases: ca (RSA CA), rsa1, rsa2 (RSA), ec1, ec2 (EC P-256), ec384 (EC P-384), all issued by ca.
set -e
cd "$(dirname "$0")"; rm -f test.p12 ca.crl
kt() { keytool -storetype PKCS12 -keystore test.p12 -storepass password "$@"; }
kt -genkeypair -alias ca -keyalg RSA -keysize 2048 -dname "CN=Test CA,O=Test,C=AT" -ext bc:c -validity 36500
for a in rsa1 rsa2; do kt -genkeypair -alias $a -keyalg RSA -keysize 2048 -dname "CN=$a,O=Test,C=AT" -validity 36500; done
for a in ec1 ec2; do kt -genkeypair -alias $a -keyalg EC -groupname secp256r1 -dname "CN=$a,O=Test,C=AT" -validity 36500; done
kt -genkeypair -alias ec384 -keyalg EC -groupname secp384r1 -dname "CN=ec384,O=Test,C=AT" -validity 36500
for a in rsa1 rsa2 ec1 ec2 ec384; do
  kt -certreq -alias $a -file $a.csr
  kt -gencert -alias ca -infile $a.csr -outfile $a.cer -validity 36500
  kt -importcert -alias $a -file $a.cer -noprompt
  rm -f $a.csr $a.cer
done
kt -gencrl -alias ca -id 1234:1 -file ca.crl
