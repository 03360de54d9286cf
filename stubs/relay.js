// Stands in for the PridaTra relay: app devices and their tokens, demo sessions, payment intents
// and their statuses, and the app's WebSocket, told of each intent that reaches its device. The
// agent's side posts an intent with POST /v1/agent/payment-intents {session_id, payment, ...}.
const { randomUUID } = require('crypto');
const { WebSocketServer } = require('ws');
const { serve } = require('./http');

const INTENT_FIELDS = ['payment', 'display', 'order', 'merchant', 'recipient', 'risk'];

module.exports = async function relay(port) {
  const devices = new Map();
  const sessions = new Map();
  const intents = new Map();
  const sockets = new Map();
  const known = (deviceId, token) => !!deviceId && devices.get(deviceId) === token;
  const announce = (socket, intent) => socket.send(JSON.stringify({ type: 'payment_intent', intent_id: intent.intent_id }));

  function createIntent(body) {
    const session = sessions.get(body.session_id);
    if (!session) return [404, { error: 'unknown session' }];
    const now = Date.now();
    const intent = {
      intent_id: 'pi_' + randomUUID(),
      status: 'pending',
      created_at: new Date(now).toISOString(),
      expires_at: body.expires_at || new Date(now + 5 * 60 * 1000).toISOString(),
      source: body.source || { type: 'openclaw', channel: 'telegram', device_id: session.telegram_bot },
    };
    for (const field of INTENT_FIELDS) if (body[field]) intent[field] = body[field];
    intents.set(intent.intent_id, { deviceId: session.device_id, intent });
    for (const socket of sockets.get(session.device_id) || []) announce(socket, intent);
    return [200, { intent }];
  }

  const server = await serve(port, (method, url, body) => {
    const path = url.pathname;
    if (method === 'POST' && path === '/v1/agent/payment-intents') return createIntent(body);
    if (method === 'POST' && path === '/v1/devices/app') {
      if (!body.device_id || !body.token) return [400, { error: 'device_id and token are required' }];
      if (devices.has(body.device_id) && !known(body.device_id, body.token)) return [403, { error: 'wrong token' }];
      devices.set(body.device_id, body.token);
      return [200, { device_id: body.device_id }];
    }
    const query = Object.fromEntries(url.searchParams);
    const deviceId = method === 'GET' ? query.device_id : body.device_id;
    if (!known(deviceId, method === 'GET' ? query.token : body.token)) return [401, { error: 'unknown device or wrong token' }];
    if (method === 'POST' && path === '/v1/demo/sessions') {
      const session = {
        session_id: 'ds_' + randomUUID(),
        device_id: deviceId,
        label: body.label || '',
        telegram_bot: body.telegram_bot || '',
        stellar_address: body.stellar_address || '',
        evm_address: body.evm_address || '',
        created_at: new Date().toISOString(),
      };
      sessions.set(session.session_id, session);
      return [200, { session }];
    }
    if (method === 'GET' && path === '/v1/payment-intents') {
      const items = [...intents.values()].filter((entry) => entry.deviceId === deviceId).map((entry) => entry.intent);
      return [200, { items: items.reverse() }];
    }
    const [, id, status] = path.match(/^\/v1\/payment-intents\/([^/]+)(\/status)?$/) || [];
    const entry = intents.get(id);
    if (!entry || entry.deviceId !== deviceId) return [404, { error: 'unknown payment intent' }];
    if (method === 'GET' && !status) return [200, { intent: entry.intent }];
    if (method === 'POST' && status) {
      if (!body.status) return [400, { error: 'status is required' }];
      entry.intent.status = body.status;
      if (body.tx_hash !== undefined) entry.intent.tx_hash = body.tx_hash;
      if (body.error !== undefined) entry.intent.error = body.error;
      entry.intent.updated_at = new Date().toISOString();
      return [200, { intent: entry.intent }];
    }
    return [404, { error: 'not found' }];
  });

  const wss = new WebSocketServer({ noServer: true });
  server.on('upgrade', (req, socket, head) => {
    const url = new URL(req.url, 'http://127.0.0.1');
    const deviceId = url.searchParams.get('device_id');
    if (url.pathname !== '/v1/ws/app' || !known(deviceId, url.searchParams.get('token'))) {
      socket.end('HTTP/1.1 401 Unauthorized\r\n\r\n');
      return;
    }
    wss.handleUpgrade(req, socket, head, (ws) => {
      if (!sockets.has(deviceId)) sockets.set(deviceId, new Set());
      sockets.get(deviceId).add(ws);
      ws.on('close', () => sockets.get(deviceId).delete(ws));
      // Requests that came while the device was away are announced as it connects.
      for (const { deviceId: owner, intent } of intents.values()) {
        if (owner === deviceId && intent.status === 'pending') announce(ws, intent);
      }
    });
  });
  return server;
};
