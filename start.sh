#!/usr/bin/env bash
# Builds the provider, starts the CIAM API stand-in (stubs/) on 127.0.0.1:8081 and Keycloak 26.7.4
# in dev mode on localhost:8080 (admin/admin) with the realm "ciam" of ciam-realm.json. Ctrl-C
# stops both.
set -euo pipefail
cd "$(dirname "$0")"
KC=target/keycloak-26.7.4

mvn -B -q package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
if [ ! -d "$KC" ]; then
    mvn -B -q dependency:copy -Dartifact=org.keycloak:keycloak-quarkus-dist:26.7.4:zip -DoutputDirectory=target
    unzip -q target/keycloak-quarkus-dist-26.7.4.zip -d target
fi
cp target/ciam-user-federation-*.jar "$KC/providers/"
mkdir -p "$KC/data/import"
cp ciam-realm.json "$KC/data/import/"

java -cp "target/test-classes:$(cat target/classpath.txt)" ciam.CiamApi 8081 keycloak segredo stubs/usuarios.json &
API=$!
KC_BOOTSTRAP_ADMIN_USERNAME=admin KC_BOOTSTRAP_ADMIN_PASSWORD=admin "$KC/bin/kc.sh" start-dev --http-port 8080 --import-realm &
KEYCLOAK=$!
trap 'kill $API $KEYCLOAK' EXIT

until curl -sf -o /dev/null http://localhost:8080/realms/ciam; do sleep 2; done
# The admin console shows the CIAM fields of a user (matricula, carteiras, ...) as read-only attributes.
"$KC/bin/kcadm.sh" config credentials --server http://localhost:8080 --realm master --user admin --password admin
"$KC/bin/kcadm.sh" update users/profile -r ciam -s unmanagedAttributePolicy=ADMIN_VIEW
echo "Ready: http://localhost:8080/realms/ciam/account (admin console: http://localhost:8080/admin, admin/admin)"
wait $KEYCLOAK
