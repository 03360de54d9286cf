// Shared by the stand-ins in this folder: a loopback HTTP server that answers JSON, and a JSON-RPC
// 2.0 server over it whose methods are plain functions of their params.
const http = require('http');

function serve(port, handle) {
  const server = http.createServer((req, res) => {
    let body = '';
    req.on('data', (chunk) => (body += chunk));
    req.on('end', async () => {
      let status;
      let out;
      try {
        const url = new URL(req.url, 'http://127.0.0.1');
        const json = (req.headers['content-type'] || '').includes('json');
        const parsed = !body ? {} : json ? JSON.parse(body) : Object.fromEntries(new URLSearchParams(body));
        [status, out] = await handle(req.method, url, parsed);
      } catch (e) {
        [status, out] = [400, { error: e.message }];
      }
      res.writeHead(status, { 'content-type': 'application/json' });
      res.end(JSON.stringify(out));
    });
  });
  return new Promise((resolve) => server.listen(port, '127.0.0.1', () => resolve(server)));
}

function rpc(port, methods) {
  return serve(port, async (method, url, call) => {
    const reply = { jsonrpc: '2.0', id: call.id };
    if (!Object.hasOwn(methods, call.method)) {
      return [200, { ...reply, error: { code: -32601, message: 'Method not found: ' + call.method } }];
    }
    try {
      return [200, { ...reply, result: await methods[call.method](call.params || []) }];
    } catch (e) {
      return [200, { ...reply, error: { code: -32000, message: e.message } }];
    }
  });
}

module.exports = { serve, rpc };
